/*
 * Requests one text ad from the server and shows it as an alert dialog with proceed and cancel
 * buttons. loadAd waits for AdInitializer, then sends a promotion.get JSON-RPC call, and
 * PromotionResponseHandler copies the first returned entry into the dialog's fields and reports
 * through the receive-ad listener. The loading, requested and ready flags are shared by loadAd,
 * the wrapping listener and the handler; results are forwarded only while loading is true, so
 * stopLoading silences a pending request. show displays the ad only after a valid entry has filled
 * the fields, and otherwise displays a generic could-not-get-advertising message.
 */
package com.ralnevan.android.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.AdResources;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.sakasho.core.http2.JsonResponseHandler;
import jp.obtarel.sakasho.core.http2.OAuthClient;
import unnamed.AdSdk;
import unnamed.ApiException;
import unnamed.ApiRequestFactory;

/**
 * AdTextDialog requests a text ad and notifies an
 * {@link AdUi.OnReceiveAdListener} when it has received
 * an ad or failed to receive an ad with a {@link AdError}.
 */
public class AdTextDialog extends AlertDialog implements AdUi {

    /**
     * These six fields are filled from the first server entry by verifyEntry, and show displays
     * the ad only when hasRequiredFields finds all of them non-empty.
     */
    private String adId;
    private String campaignId;
    private AdUi.FrameId frameId;

    private String proceedButtonLabel;
    private String cancelButtonLabel;
    private String title;
    private String description;

    private AdUi.OnReceiveAdListener receiveAdListener;
    private AdUi.OnLeaveApplicationListener leaveApplicationListener;

    /**
     * loading gates result delivery in the wrapping listener, requested marks an outstanding
     * request, and ready becomes true only after a valid entry arrives.
     */
    private boolean loading;
    private boolean ready;
    private boolean requested;

    /**
     * AdTextDialog constructor.
     *
     * @param context  from which this TextDialog is created.
     */
    public AdTextDialog(Context context) {
        // Without an explicit frame the dialog uses FrameId.A.
        this(context, FrameId.A);
    }

    /**
     * AdTextDialog constructor.
     *
     * @param context  from which this TextDialog is created.
     * @param frameId associated with this AdTextDialog
     */
    public AdTextDialog(Context context, FrameId frameId) {
        super(context);
        this.frameId = frameId;
        loading = false;
        ready = false;
        requested = false;
    }

    /**
     * {@inheritDoc}.
     *
     * @param frameId associated with this AdTextDialog
     */
    @Override
    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    @Override
    public FrameId getFrameId() {
        return frameId;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        AdInitializer.initialize(getContext(), new AdInitializer.AdInitCallback() {
            @Override
            public void onInitialized() {
                // Set before any failure path, so the wrapping listener still forwards the
                // config-null error just below.
                loading = true;

                AdSdk config = AdSdk.initialize(getContext());
                if (config == null) {
                    if (receiveAdListener != null) {
                        receiveAdListener.onFailedToReceiveAd(AdTextDialog.this, new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    }
                    return;
                }

                try {
                    OAuthClient httpClient = ApiRequestFactory.create(getContext());

                    JSONObject params = new JSONObject();
                    try {
                        params.put("appId", config.appId);
                        params.put("duid", config.deviceId);
                        params.put("deviceType", "androidNative");
                        params.put("adType", "textDialog");
                        // The frame is sent as its enum ordinal in string form, so reordering
                        // FrameId constants changes the value the server receives.
                        params.put("frameId", String.valueOf(AdTextDialog.this.getFrameId().ordinal()));
                        params.put("analytics", AnalyticsEvent.createBaseJson(getContext()));

                        httpClient.sendJsonRpc("promotion.get", params, new PromotionResponseHandler(AdTextDialog.this));
                        // The flags change only after sendJsonRpc returns without throwing; a new
                        // request clears ready, so isReady does not report an earlier ad as ready
                        // in the meantime.
                        requested = true;
                        ready = false;
                    } catch (JSONException e) {
                        requested = false;
                        if (receiveAdListener != null) {
                            receiveAdListener.onFailedToReceiveAd(AdTextDialog.this, new AdError(AdError.ErrorType.INTERNAL_ERROR));
                        } else {
                            AdLog.error("AdTextDialog", "mOnReceiveAdListener is null, cannot callback!");
                        }
                    }
                } catch (ApiException exception) {
                    // The ApiException may come from creating the client or from sending the call;
                    // either way the request is treated as not made.
                    requested = false;
                    if (receiveAdListener != null) {
                        receiveAdListener.onFailedToReceiveAd(AdTextDialog.this, new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    } else {
                        AdLog.error("AdTextDialog", "mOnReceiveAdListener is null, cannot callback!");
                    }
                }
            }
        });
    }

    public void setOnLeaveApplicationListener(AdUi.OnLeaveApplicationListener listener) {
        leaveApplicationListener = listener;
    }

    public void setOnReceiveAdListener(final AdUi.OnReceiveAdListener listener) {
        if (listener == null) {
            receiveAdListener = null;
        } else {
            // The wrapper clears requested on every result but forwards only while loading is
            // true, and clears loading as it forwards. At most one result per loadAd therefore
            // reaches the delegate, and none after stopLoading.
            receiveAdListener = new OnReceiveAdListener() {

                OnReceiveAdListener delegate = listener;

                @Override
                public void onFailedToReceiveAd(AdUi ad, AdError error) {
                    requested = false;
                    if (loading) {
                        loading = false;
                        delegate.onFailedToReceiveAd(ad, error);
                    }
                }

                @Override
                public void onReceiveAd(AdUi ad) {
                    requested = false;
                    if (loading) {
                        loading = false;
                        delegate.onReceiveAd(ad);
                    }
                }

            };
        }
    }

    public void stopLoading() {
        // Takes effect only while a request is outstanding; the request is not cancelled here, but
        // the wrapper drops its result.
        if (requested) {
            loading = false;
        }
    }

    @Override
    public void show() {
        // Without a complete ad the dialog still appears, with the could-not-get-advertising
        // string as both title and message and a single OK button that dismisses it.
        if (!hasRequiredFields()) {
            setTitle(AdResources.getString(getContext(), "ralnevan_ad_could_not_get_advertising_information"));
            setMessage(AdResources.getString(getContext(), "ralnevan_ad_could_not_get_advertising_information"));

            setButton(DialogInterface.BUTTON_POSITIVE, AdResources.getString(getContext(), "ralnevan_ad_ok"), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            setCancelable(false);
            super.show();
            return;
        }

        setTitle(title);
        setMessage(description);

        setButton(DialogInterface.BUTTON_POSITIVE, proceedButtonLabel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Only the ad id, the type, the campaign and the frame come from this
                        // dialog; the other constructor arguments are fixed values.
                        AdData ad = new AdData(adId, "textDialog", campaignId, "",
                                AdTextDialog.this.getFrameId(), "", -1, -1, -1, "", "");
                        AdClickEvent tracking = new AdClickEvent(ad);

                        AdEventReporter adEventReporter = new AdEventReporter(AdTextDialog.this.getContext());
                        adEventReporter.sendClickEvent(tracking, new AdEventReporter.OnSendClickEventComplete() {

                            @Override
                            public void onSuccess(String redirectUrl) {
                                // Proceed with external redirection.
                                dialog.dismiss();

                                // The leave listener is notified before startActivity is called.
                                if (leaveApplicationListener != null) {
                                    leaveApplicationListener.onLeaveApplication(AdTextDialog.this);
                                }

                                // The redirect URL returned by the click report is opened with an
                                // ACTION_VIEW intent, so whichever app handles that URL takes
                                // over.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                                getContext().startActivity(intent);
                            }

                            @Override
                            public void onError(AdError error) {
                                // Display an error and dismiss dialog.
                                dialog.dismiss();

                                AdResources.showError(getContext(), error);

                                AdLog.error("AdTextDialog", "show: " + error);
                            }

                        });
                    }

        });
        setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonLabel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

        });
        // Not cancelable, so the back key does not close the dialog and the user must press one of
        // the two buttons.
        setCancelable(false);
        super.show();
    }

    /**
     * Returns whether all fields needed to display the ad are non-empty.
     */
    private boolean hasRequiredFields() {
        // A field that is null or empty fails the check; strings made only of whitespace pass.
        if (adId == null || adId.length() <= 0
                || campaignId == null || campaignId.length() <= 0
                || proceedButtonLabel == null || proceedButtonLabel.length() <= 0
                || cancelButtonLabel == null || cancelButtonLabel.length() <= 0
                || title == null || title.length() <= 0
                || description == null || description.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Handles the response of the promotion request and fills the dialog.
     */
    private static final class PromotionResponseHandler extends JsonResponseHandler {

        /**
         * The handler writes results straight into this dialog's fields and flags, and reports
         * through its wrapped listener.
         */
        AdTextDialog dialog;

        PromotionResponseHandler(AdTextDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onUnexpectedObject(JSONObject response) {
            try {
                // An empty entry array means no ad is available and is reported as NO_FILL;
                // otherwise only the first entry is used.
                if (response.getJSONArray("entry").length() == 0) {
                    // There is no null check on the listener in this method; a null listener
                    // throws NullPointerException, which the catch below turns into a log line.
                    dialog.receiveAdListener.onFailedToReceiveAd(dialog, new AdError(AdError.ErrorType.NO_FILL));
                } else {
                    if (verifyEntry(response.getJSONArray("entry").getJSONObject(0))) {
                        // ready is set before the callback, so isReady already returns true inside
                        // onReceiveAd.
                        dialog.ready = true;
                        dialog.receiveAdListener.onReceiveAd(dialog);
                    } else {
                        AdLog.error("RalnevanJsonHttpResponseHandler",
                                "Missing required fields in server response.");
                        dialog.receiveAdListener.onFailedToReceiveAd(dialog, new AdError(AdError.ErrorType.SERVER_ERROR));
                    }
                }
            } catch (JSONException e) {
                // A missing or malformed entry array, or a first entry that is not an object, ends
                // here as INTERNAL_ERROR.
                dialog.receiveAdListener.onFailedToReceiveAd(dialog, new AdError(AdError.ErrorType.INTERNAL_ERROR));
            } catch (NullPointerException e) {
                if (dialog.receiveAdListener != null) {
                    dialog.receiveAdListener.onFailedToReceiveAd(dialog, new AdError(AdError.ErrorType.INTERNAL_ERROR));
                } else {
                    AdLog.error("RalnevanJsonHttpResponseHandler", "mOnReceiveAdListener is null, cannot callback!");
                }
            }
        }

        @Override
        public final void onFailure(Throwable e, String response) {
            if (dialog.receiveAdListener != null) {
                // Transport failures map to NETWORK_ERROR whatever the response text is.
                dialog.receiveAdListener.onFailedToReceiveAd(dialog, new AdError(AdError.ErrorType.NETWORK_ERROR));
            } else {
                AdLog.error("RalnevanJsonHttpResponseHandler", "mOnReceiveAdListener is null, cannot callback!");
            }
        }

        @Override
        public final void onResult(unnamed.AdError error, JSONObject response) {
            if (dialog.receiveAdListener != null) {
                // An error delivered with the result is wrapped into this package's AdError type.
                dialog.receiveAdListener.onFailedToReceiveAd(dialog, new AdError(error));
            } else {
                AdLog.error("RalnevanJsonHttpResponseHandler", "mOnReceiveAdListener is null, cannot callback!");
            }
        }

        /**
         * Copies the entry's fields into the dialog and checks that none is empty.
         */
        private boolean verifyEntry(JSONObject result) {
            try {
                // Fields are copied one at a time before the check, so a missing key throws part
                // way. For example, an entry without title sets adId, campaignId and both labels,
                // leaves title and description as they were, and returns false.
                dialog.adId = result.getString("id");
                dialog.campaignId = result.getString("campaignId");
                dialog.proceedButtonLabel = result.getString("proceedButtonLabel");
                dialog.cancelButtonLabel = result.getString("cancelButtonLabel");
                dialog.title = result.getString("title");
                dialog.description = result.getString("description");

                // getString can return an empty string, so the non-empty check is still needed
                // after all six keys are found.
                return dialog.hasRequiredFields();
            } catch (JSONException e) {
                AdLog.error("RalnevanJsonHttpResponseHandler", "_verifyEntry: " + e.getMessage());
            }
            return false;
        }

    }

}
