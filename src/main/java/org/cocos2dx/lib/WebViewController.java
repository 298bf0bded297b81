/*
 * Shows an Android WebView on top of a Cocos2d-x GL view and reports page events to native code.
 * Each of the three show methods checks that no view is open, then posts work to the UI thread.
 * That work builds or inflates the view, sets up the buttons, web client, settings and back-key
 * handling, attaches the view to mParent and loads the URL. mView is the shared marker for the one
 * open view: closeWebViewOnUiThread tears it down and clears every view field, so a later show can
 * start over. closeWebView and canGoBack block their caller on a latch until the UI thread has
 * done the work, while goBack, reload and setVisible only post it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class WebViewController {

    private static final String TAG = WebViewController.class.getSimpleName();

    private Activity        mActivity;
    private ViewGroup       mParent;
    private View            mGLView;
    private View            mView;
    private WebView         mWebView;
    /**
     * Result slot for canGoBack: written by the UI-thread runnable and read by the waiting caller
     * once the latch opens.
     */
    private boolean         mCanGoBack;
    private Button          mGoBackBtn;
    private ImageButton     mGoBackImgBtn;
    private Button          mCloseBtn;
    private ImageButton     mCloseImgBtn;
    private Button          mReloadBtn;
    private ImageButton     mReloadImgBtn;
    /**
     * True only for a view made by showWebViewInRect, so setVisible re-adds it with the saved
     * mLayoutParams instead of default parameters.
     */
    private boolean         mInRect;
    /**
     * Tracks whether mView is currently a child of mParent; setVisible uses it so the view is
     * never added twice or removed twice.
     */
    private boolean         mVisible;
    /**
     * Size and margins saved by showWebViewInRect, reused when setVisible re-attaches that view.
     */
    private FrameLayout.LayoutParams    mLayoutParams;
    private InputMethodManager  mInputMgr;

    /**
     * Inner (non-static) client, so it can read the outer mActivity directly as well as through
     * its own mParent reference to the controller.
     */
    class CustomWebViewClient extends WebViewClient {
        private WebViewController   mParent;
        /**
         * False means the first page start clears the window's fullscreen flag; showWebViewInRect
         * passes true so its views leave fullscreen untouched.
         */
        private boolean             mClearFLag;

        public CustomWebViewClient(WebViewController parent, boolean clearFlag)
        {
            mParent = parent;
            mClearFLag = clearFlag;
        }
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true from this override cancels the navigation, so a true result from the
            // native link callback lets the WebView load the URL itself, and false blocks it.
            Uri uri = Uri.parse(url);
            
            Log.d(TAG, "UrlLoad : " + url);
            
            //リンクのチェック
            return !nativeCallLinkClickCallback(uri.getScheme(), url);
        }
                
        @Override
        public void	onPageStarted (WebView view, String url, Bitmap favicon) {
            // Runs at every page start, but the flag is cleared only once per client;
            // closeWebViewOnUiThread adds it back.
            int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

            if(mClearFLag == false) {
                mParent.mActivity.getWindow().clearFlags(flag);
                mClearFLag = true;
            }
            // Turned off again in onPageFinished.
            mActivity.setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mActivity.setProgressBarIndeterminateVisibility(false);
            // After each finished page the back button is re-enabled or disabled to match the new
            // history.
            mParent.updateButtonState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "WebViewError : " + description);
            // Only the numeric error code reaches native code; the description is just logged.
            nativeCallErrorCallback(errorCode);
        }
    }

    /**
     * mVisible starts true; each show method sets it again when it attaches a view.
     */
    public WebViewController(Activity activity, ViewGroup parent, View glView) {
        mActivity = activity;
        mParent = parent;
        mGLView = glView;
        mInputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInRect = false;
        mVisible = true;
    }

    /**
     * A path starting with "assets/" has its 7-character prefix cut and is opened from the APK
     * assets, e.g. "assets/ui/back.png" opens "ui/back.png". Any other path is decoded as a file.
     * An empty path, an IOException or a bitmap that fails to decode all leave the button's
     * background unchanged. imagePath must not be null, because isEmpty is called on it.
     */
    private void LoadButtonImage(Button button, String imagePath)
    {
        if (!imagePath.isEmpty()) {
        	if(imagePath.startsWith("assets/")) {
        		String assetPath = imagePath.substring(7);
        		AssetManager am = mActivity.getAssets();
        		InputStream is;
        		try {
        			is = am.open(assetPath, AssetManager.ACCESS_BUFFER);
        			BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), is);
        			is.close();
                    if (drawable.getBitmap() != null) {
                        // setBackground exists from API 16; older devices use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            button.setBackground(drawable);
                        else
                            button.setBackgroundDrawable(drawable);
                    }
				} catch (IOException e) {
				}
        	}
        	else {
                BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), imagePath);
                if (drawable.getBitmap() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        button.setBackground(drawable);
                    else
                        button.setBackgroundDrawable(drawable);
                }
            }
		}
	}

    /**
     * Same asset-or-file loading as LoadButtonImage, applied to an ImageButton's background.
     */
    private void LoadImageButtonImage(ImageButton button, String imagePath)
    {
        if (!imagePath.isEmpty()) {
        	if(imagePath.startsWith("assets/")) {
        		String assetPath = imagePath.substring(7);
        		AssetManager am = mActivity.getAssets();
        		InputStream is;
        		try {
        			is = am.open(assetPath, AssetManager.ACCESS_BUFFER);
                    BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), is);
                    is.close();
                    if(drawable.getBitmap() != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            button.setBackground(drawable);
                        else
                            button.setBackgroundDrawable(drawable);
                    }
				} catch (IOException e) {
				}
            }
        	else {
                BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), imagePath);
                if (drawable.getBitmap() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        button.setBackground(drawable);
                    else
                        button.setBackgroundDrawable(drawable);
                }
            }
		}
	}
    
	/**
	 * The layout holds both a text Button and an ImageButton for this slot. A non-empty label
	 * keeps the text button, with the image as its background, and drops the image button. An
	 * empty label keeps only the image button, and a hidden button removes both from the header.
	 */
	private void CreateBackButton(int backBtnId, int backImgBtnId, boolean showBackButton, String backLabel, String backImagePath) {
    	// mView must already be inflated, and both layouts must contain the WebViewHeader
    	// container.
    	LinearLayout header = (LinearLayout) mView.findViewById(R.id.WebViewHeader);

    	mGoBackBtn = (Button) mView.findViewById(backBtnId);
        mGoBackImgBtn = (ImageButton) mView.findViewById(backImgBtnId);
    	if(showBackButton == true) {
    	    if(!backLabel.isEmpty()) {
    	        mGoBackBtn.setText(backLabel);
    	        header.removeView(mGoBackImgBtn);
    	        // Nulling the dropped variant makes updateButtonState skip it.
    	        mGoBackImgBtn = null;
    	        LoadButtonImage(mGoBackBtn, backImagePath);
    	        mGoBackBtn.setOnClickListener(new View.OnClickListener() {
    	            @Override
    	            public void onClick(View v) {
    	                mWebView.goBack();
    	                // Read after goBack so the enabled state reflects the history as it stands
    	                // now.
    	                mGoBackBtn.setEnabled(mWebView.canGoBack());
    	            }
    	        });
            }
    	    else {
    	        header.removeView(mGoBackBtn);
    	        mGoBackBtn = null;
                LoadImageButtonImage(mGoBackImgBtn, backImagePath);
                mGoBackImgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWebView.goBack();
                        mGoBackImgBtn.setEnabled(mWebView.canGoBack());
                        // View.setAlpha(float) exists from API 11; before that the ImageView int
                        // form is used on a 0-255 scale, where 128 is roughly half opacity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            mGoBackImgBtn.setAlpha(mWebView.canGoBack() ? 1.0f : 0.5f);
                        else
                            mGoBackImgBtn.setAlpha(mWebView.canGoBack() ? 255 : 128);
                    }
                });
    	    }
        }
    	else {
            header.removeView(mGoBackBtn);
            header.removeView(mGoBackImgBtn);
    	}
	}

    /**
     * Same label-or-image choice as CreateBackButton, but a reload button never changes its
     * enabled state.
     */
    private void CreateReloadButton(int reloadBtnId, int reloadImgBtnId, boolean showReloadButton, String reloadLabel, String reloadImagePath) {
    	LinearLayout header = (LinearLayout) mView.findViewById(R.id.WebViewHeader);

        mReloadBtn = (Button) mView.findViewById(reloadBtnId);
        mReloadImgBtn = (ImageButton) mView.findViewById(reloadImgBtnId);
    	if(showReloadButton == true) {
    	    if(!reloadLabel.isEmpty()) {
    	        mReloadBtn.setText(reloadLabel);
    	        header.removeView(mReloadImgBtn);
    	        mReloadImgBtn = null;
    	        LoadButtonImage(mReloadBtn, reloadImagePath);
    	        mReloadBtn.setOnClickListener(new View.OnClickListener() {
    	            @Override
    	            public void onClick(View v) {
    	                mWebView.reload();
    	            }
    	        });
    	    }
    	    else {
    	        header.removeView(mReloadBtn);
    	        mReloadBtn = null;
                LoadImageButtonImage(mReloadImgBtn, reloadImagePath);
                mReloadImgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWebView.reload();
                    }
                });
    	    }
    	}
    	else {
            header.removeView(mReloadBtn);
            header.removeView(mReloadImgBtn);
    	}
	}

    /**
     * There is no show flag: one close button always stays, either the text variant or the image
     * variant.
     */
    private void CreateCloseButton(int closeBtnId, int closeImgBtnId, String closeLabel, String closeImagePath) {
        LinearLayout header = (LinearLayout) mView.findViewById(R.id.WebViewHeader);
        mCloseBtn = (Button) mView.findViewById(closeBtnId);
        mCloseImgBtn = (ImageButton) mView.findViewById(closeImgBtnId);
        if(!closeLabel.isEmpty()) {
            mCloseBtn.setText(closeLabel);
            header.removeView(mCloseImgBtn);
            mCloseImgBtn = null;
            LoadButtonImage(mCloseBtn, closeImagePath);
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click handlers already run on the UI thread, so the teardown runs directly
                    // and notifies native code.
                    closeWebViewOnUiThread(true);
                }
            });
        }
        else {
            header.removeView(mCloseBtn);
            mCloseBtn = null;
            LoadImageButtonImage(mCloseImgBtn, closeImagePath);
            mCloseImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWebViewOnUiThread(true);
                }
            });
        }
    }

	public boolean showWebView(final String url, final String title,
            final boolean showBackButton,
			final String backLabel, final String backImagePath,
			final boolean showReloadButton,
			final String reloadLabel, final String reloadImagePath,
			final String closeLabel, final String closeImagePath) {

		// Only one view can be open, so the call is refused while one exists. The view is built
		// later on the UI thread, so a true result only means the show was queued; a show queued
		// while another is still being built is dropped there.
		if (mView != null) return false;
		// Game key handling stays off while the web view is open; it is turned back on when the
		// view closes.
		Cocos2dxRenderer.setKeyDownEnable(false);
		// Captured because inside the anonymous Runnable "this" refers to the Runnable, not the
		// controller.
		final WebViewController me = this;		

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread: an earlier queued show may have created a view
				// after the check on the calling thread.
				if (mView != null) return;
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				// Inflated with a null root, so addView gives the view default layout parameters.
				mView = inflater.inflate(R.layout.webviewlayout, null);
		        TextView titleText = (TextView)mView.findViewById(R.id.titleText);
		        titleText.setText(title);

		        CreateBackButton(R.id.backButton, R.id.backImgButton, showBackButton, backLabel, backImagePath);
		        CreateReloadButton(R.id.reloadButton, R.id.reloadImgButton, showReloadButton, reloadLabel, reloadImagePath);
		        CreateCloseButton(R.id.closeButton, R.id.closeImgButton, closeLabel, closeImagePath);

		        mWebView = (WebView) mView.findViewById(R.id.webView);
		        // false: the first page load will clear the window's fullscreen flag.
		        CustomWebViewClient webViewClient = new CustomWebViewClient(me, false);
		        mWebView.setWebViewClient(webViewClient);
                final WebChromeClient webChromeClient = new WebChromeClient();
                mWebView.setWebChromeClient(webChromeClient);
		        
		        // zoom
		        WebSettings settings = mWebView.getSettings();
		        settings.setSupportZoom(true);
		        settings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		        //Back Key Hander
		        
                View.OnKeyListener keyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if(!mWebView.canGoBack()) {
                                    me.closeWebViewOnUiThread(true);
                                    result = true;
                                }
                            }
                        }
                        return result;
                    }
                };
                mWebView.setOnKeyListener(keyListener);
                // Also registered on the GL surface view, so back closes the view whether the
                // WebView or the game view has focus; closeWebViewOnUiThread unregisters it.
                Cocos2dxGLSurfaceView.setOnKeyCustomListener(keyListener);
		        
		        mParent.addView(mView);		        
		        mVisible = true;
		        // Loading starts only after the view is attached to the parent.
		        mWebView.loadUrl(url);
			}
        });

		return true;
	}

    /**
     * Same sequence as showWebView, but with the footer layout and no title text.
     */
    public boolean showWebViewWithFooter(final String url,
            final boolean showBackButton,
            final String backLabel, final String backImagePath,
            final boolean showReloadButton,
            final String reloadLabel, final String reloadImagePath,
            final String closeLabel, final String closeImagePath) {

        if (mView != null) return false;
        Cocos2dxRenderer.setKeyDownEnable(false);
        final WebViewController me = this;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mView != null) return;
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                mView = inflater.inflate(R.layout.webviewlayout_footer, null);

                CreateBackButton(R.id.backButton, R.id.backImgButton, showBackButton, backLabel, backImagePath);
                CreateReloadButton(R.id.reloadButton, R.id.reloadImgButton, showReloadButton, reloadLabel, reloadImagePath);
                CreateCloseButton(R.id.closeButton, R.id.closeImgButton, closeLabel, closeImagePath);

                mWebView = (WebView) mView.findViewById(R.id.webView);
                CustomWebViewClient webViewClient = new CustomWebViewClient(me, false);
                mWebView.setWebViewClient(webViewClient);
                final WebChromeClient webChromeClient = new WebChromeClient();
                mWebView.setWebChromeClient(webChromeClient);

                // zoom
                WebSettings settings = mWebView.getSettings();
                settings.setSupportZoom(true);
                settings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                //Back Key Hander

                View.OnKeyListener keyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (!mWebView.canGoBack()) {
                                    me.closeWebViewOnUiThread(true);
                                    result = true;
                                }
                            }
                        }
                        return result;
                    }
                };
                mWebView.setOnKeyListener(keyListener);
                Cocos2dxGLSurfaceView.setOnKeyCustomListener(keyListener);

                mParent.addView(mView);
                mVisible = true;
                mWebView.loadUrl(url);
            }
        });

        return true;
    }

	/**
	 * No header or buttons: the bare WebView is mView, so the button fields stay null. Unlike the
	 * other show methods, this one leaves game key handling on and registers no back-key listener.
	 */
	public boolean showWebViewInRect(final String url, final int x, final int y, final int w, final int h) {
		if (mView != null) return false;
		final WebViewController me = this;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (mView != null) return;
		        mWebView = new WebView(mActivity);
		        mView = mWebView;

		        // true: fullscreen is kept because the view covers only part of the screen.
		        CustomWebViewClient webViewClient = new CustomWebViewClient(me, true);
		        mWebView.setWebViewClient(webViewClient);
		        final WebChromeClient webChromeClient = new WebChromeClient();
		        mWebView.setWebChromeClient(webChromeClient);
		        // zoom
		        WebSettings settings = mWebView.getSettings();
		        settings.setSupportZoom(true);
		        settings.setJavaScriptEnabled(true);
                // A wide viewport at a 100 percent initial scale lays the page out at its own
                // width inside the small box.
                settings.setUseWideViewPort(true);
                mWebView.setInitialScale(100);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		        // w and h are the size in pixels, and the left and top margins place it. For
		        // example x=20, y=40, w=300, h=200 gives a 300x200 view whose top-left corner sits
		        // at (20,40) in the parent.
		        FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(w, h, Gravity.NO_GRAVITY);
		        lparam.setMargins(x, y, 0, 0);
		        mParent.addView(mView, lparam);

		        mLayoutParams = lparam;
		        mInRect = true;
		        mVisible = true;
		        mWebView.loadUrl(url);
			}
        });
		return true;
	}

	/**
	 * Called from onPageFinished on the UI thread. Only the back-button variant kept by
	 * CreateBackButton is non-null, and both are null for rect views.
	 */
	public void updateButtonState() {
		if(mWebView != null) {
			if (mGoBackBtn != null)
				mGoBackBtn.setEnabled(mWebView.canGoBack());
			if (mGoBackImgBtn != null) {
				mGoBackImgBtn.setEnabled(mWebView.canGoBack());
                if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB)
                    mGoBackImgBtn.setAlpha(mWebView.canGoBack() ? 1.0f : 0.5f);
                else
				    mGoBackImgBtn.setAlpha(mWebView.canGoBack() ? 255 : 128);
			}
		}
	}

	/**
	 * Must run on the UI thread, and does nothing when no view is open.
	 */
	public void closeWebViewOnUiThread(boolean useCallback) {
		if(mView != null) {
			// Unregistered first, so back-key presses on the game view stop reaching a view that
			// is being removed.
			Cocos2dxGLSurfaceView.setOnKeyCustomListener(null);
            // The keyboard is hidden before removal because a detached view has no window token to
            // pass.
            mInputMgr.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    mParent.removeView(mView);
		    mView = null;
		    mInRect = false;
		    if(mWebView != null) {
		        // Loading is stopped and both clients are detached before destroy, so no further
		        // callbacks reach this controller or native code.
		        mWebView.stopLoading();
		        mWebView.setWebViewClient(null);
		        mWebView.setWebChromeClient(null);
		        mWebView.destroy();
		        mWebView = null;
		    }
            // Restores the fullscreen flag that onPageStarted cleared, and applies it even if it
            // was never cleared.
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    mGoBackBtn = null;
            mGoBackImgBtn = null;
            mCloseBtn = null;
            mCloseImgBtn = null;
            mReloadBtn = null;
            mReloadImgBtn = null;
            // Focus goes back to the GL view so game input resumes.
            mParent.setFocusableInTouchMode(true);
            mGLView.requestFocus();
            // closeWebView passes false and fires these two steps itself, on its own thread, after
            // the wait.
            if (useCallback) {
                Cocos2dxRenderer.setKeyDownEnable(true);
                nativeCallCloseCallback();
            }
		}
	}

    /**
     * Blocks the calling thread until the UI-thread teardown has run. If the wait is interrupted
     * it still re-enables keys and fires the close callback right away.
     */
    public void closeWebView() {
        if (mView != null) {
            final CountDownLatch signal = new CountDownLatch(1);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeWebViewOnUiThread(false);
                    signal.countDown();
                }
            });
            try {
                signal.await();
            } catch (InterruptedException e) {
            }

            Cocos2dxRenderer.setKeyDownEnable(true);
            nativeCallCloseCallback();
        }
    }

	/**
	 * Same latch pattern as closeWebView: the history check runs on the UI thread while the caller
	 * waits. Returns false when no WebView exists or when the wait is interrupted.
	 */
	public boolean canGoBack() {
		if(mWebView != null) {
			mCanGoBack = false;
			final CountDownLatch signal = new CountDownLatch(1);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCanGoBack = mWebView.canGoBack();
					signal.countDown();
				}
			});
			
			try {
				signal.await();
	        } catch (InterruptedException e) {
	        	mCanGoBack = false;
	        }
	        return mCanGoBack;
		}
		return false;
	}

	/**
	 * Posted and not awaited, so the history may not have moved yet when this returns.
	 */
	public void goBack() {
		if(mWebView != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.goBack();
				}
			});
		}
	}

	/**
	 * Posted to the UI thread without waiting, like goBack.
	 */
	public void reload() {
		if(mWebView!= null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.reload();
				}
			});
		}
	}

	/**
	 * Hiding detaches mView from mParent rather than changing its visibility, and showing attaches
	 * it again. A re-added view goes to the end of the parent's child list, so it is drawn above
	 * the other children.
	 */
	public void setVisible(boolean visible){
		if(visible == true) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mView != null && mVisible == false) {
						if(mInRect == true) {
							mParent.addView(mView, mLayoutParams);
						}
						else {
							mParent.addView(mView);
						}
					    mVisible = true;
					}
				}
			});
		}
		else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mView != null && mVisible == true) {
					    mParent.removeView(mView);
					    mVisible = false;
					}
				}
			});
		}
	}
    /**
     * Native hooks: close, load error with its code, and link click, whose boolean result decides
     * whether the WebView loads the clicked URL.
     */
    private static native void nativeCallCloseCallback();
    private static native void nativeCallErrorCallback(int errNum);
    private static native boolean nativeCallLinkClickCallback(String scheme, String url);
}
