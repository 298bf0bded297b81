/*
 * Main Cocos2d-x activity of the game: it loads the native libraries, stores itself in the static
 * field me, and exposes static helpers that use me for Google Play Games, ad-attribution events,
 * version info and local notifications. Intents arriving in onCreate and onNewIntent are checked
 * for ACTION_VIEW callbacks, and the URI host selects Facebook, Twitter or LINE handling. Each of
 * those handlers signals native code through openURLHook before calling its linkage class. Two
 * static flags carry Play Games state across lifecycle callbacks: one marks a pending connect or
 * achievement screen, and the other asks onStart to reconnect. Static helpers that dereference me
 * need onCreate to have run first.
 */
package com.obtarel.g2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.bandainamcoent.sgr.R;
import com.obtarel.googleplay.services.game.helper.GamesClientHelper;
import com.obtarel.googleplay.services.game.helper.GamesClientNotConnectedException;
import com.obtarel.googleplay.services.game.helper.impl.GamesClientHelperImpl;
import com.google.android.gms.common.ConnectionResult;

import java.util.Calendar;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.obtarel.signature.SignatureUtils;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.LocalNotificationReceiver;

import unnamed.AdEvents;
import unnamed.FacebookLinkage;
import unnamed.LineLinkageManager;
import unnamed.TwitterLinkManager;

public class G2 extends Cocos2dxActivity implements GamesClientHelper.GamesClientHelperListener
{
    protected static final String TAG = G2.class.getSimpleName();

    /**
     * Set at the start of onCreate and never cleared; static helpers below use it as their
     * Context, so calling them before onCreate throws NullPointerException.
     */
    private static G2 me = null;
    private GamesClientHelper googlePlayGamesClientHelper;
    /**
     * Set by onConnected and after a forced disconnect in onActivityResult; while true, onStart
     * calls connect again, and no code here resets it to false.
     */
    private static boolean isGooglePlayGamesServicesConnected = false;
    /**
     * True from connect or opening the achievement screen until onConnected, onError or the
     * matching onActivityResult clears it.
     */
    private static boolean isGooglePlayGamesServicesChildActivityActive = false;

    // ADエンジン共通のメンバ
    private static String cachedUserId = "";

    /**
     * Callback URIs are told apart first by host and then by path, so Facebook, Twitter and LINE
     * can share the same /create_player and /linkage paths.
     */
    private static final String CREATE_PLAYER_PATH = "/create_player";
    private static final String LINK_WITH_FACEBOOK_PATH = "/linkage";
    private static final String LINK_WITH_TWITTER_PATH = "/linkage";
    private static final String TWITTER_CALLBACK = "twitter_callback";
    private static final String LINK_WITH_LINE_PATH = "/linkage";
    private static final String LINE_CREATE_PLAYER_PATH = "/create_player";
    private static final String LINE_CALLBACK = "line_callback";

    private static final String FACEBOOK_CALLBACK = "facebook_callback";
    private static final String TWITTER_CREATE_PLAYER_PATH = "/create_player";
    private static final String NOTIFICATION_CHANNEL_ID = "general";
    /**
     * Notification icon resource, its decoded bitmap and the app name, set in onCreate and copied
     * into the extras of every alarm PendingIntent.
     */
    private static int sLocalNotificationIcon;
    private static Bitmap sLargeLocalNotificationIcon;
    private static String sAppName;

    //モバゲー絵文字がON/OFFされているかを判別します
    private boolean isRalnevanEmojiEnabled = false;
    
    /**
     * Loaded when the class is initialised, before any native method declared here can be invoked.
     */
    static
    {
    	System.loadLibrary("deal");
        System.loadLibrary("sakasho");
    	System.loadLibrary("G2CppLib");
    }

	/**
	 * Queries the helper directly instead of reading isGooglePlayGamesServicesConnected, which can
	 * stay true after a disconnect.
	 */
	public static boolean isConnectedToGooglePlayGamesServices() {
		return me.googlePlayGamesClientHelper.isConnected();
	}

    public static boolean isGooglePlayGamesServicesChildActivityCompleted() {
        return !isGooglePlayGamesServicesChildActivityActive;
    }

    public static void connectToGooglePlayGamesServices() {
        // Marks the connect as pending; onConnected, onError or a failed sign-in result clears the
        // flag.
        me.googlePlayGamesClientHelper.connect();
        isGooglePlayGamesServicesChildActivityActive = true;
    }
    
    public static void openAchievementUI() {
        try {
            me.googlePlayGamesClientHelper.openAchievementUI();
            // Reached only if the helper did not throw, so a failed open leaves the pending flag
            // unchanged.
            isGooglePlayGamesServicesChildActivityActive = true;
        } catch (GamesClientNotConnectedException e) {
            e.printStackTrace();
        }
    }

    public static boolean updateAchievementProgress(GamesClientHelper.AchievementProgress[] array) {
        try {
        	Log.d(TAG, "updateAchievementProgress()");
            // A not-connected client makes this method return false instead of the helper's
            // result.
            return me.googlePlayGamesClientHelper.updateAchievementProgressImmediately(array);
        } catch (GamesClientNotConnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * モバゲー絵文字のON/OFF情報を取得します
     * 
     * @return  true:ON
     *          false:OFF (default)
     */
    public static boolean isRalnevanEmojiEnabled() {
        return me.isRalnevanEmojiEnabled;
    }
    /**
     * 自身の署名を取得します
     *
     * @return 署名
     */
    public static String getSignature() {
    	return SignatureUtils.getSignature(me);
    }
    /**
     *  ADエンジン連携：起動イベント送信
     */
    public static void sendLaunchEvent(int u_id) {
   		// Storing the ID, e.g. 42 as the text 42, enables sendResumeEvent from now on.
   		cachedUserId = String.valueOf(u_id);
   		
   		AdEvents.sendLaunchEventWithFox("");

   		Log.i(TAG, "sendLaunchEvent: cachedUserId:"+cachedUserId);
    }
    /**
     *  ADエンジン連携：五話クリアLTV送信
     */
    public static void sendFiveStoryClearedLtvConversion() {

    	AdManager manager = new AdManager(me);
    	LtvManager ltvManager = new LtvManager(manager);
    	ltvManager.sendLtvConversion(7686);

    	Log.i(TAG, "sendFiveStoryClearedLtvConversion: cachedUserId:"+cachedUserId);
    }
    /**
     *  ADエンジン連携：購入LTV送信
     *
     *  @param amount 価格(円)
     */
    public static void sendPurchaseLtvConversion(int amount) {
    	AdManager manager = new AdManager(me);
    	LtvManager ltvManager = new LtvManager(manager);
    	// The price is sent as text, e.g. 480 becomes the string 480, with currency JPY; the same
    	// amount then goes to AnalyticsManager as the price with quantity 1.
    	ltvManager.addParam("_price", String.valueOf(amount));
    	ltvManager.addParam("_currency", "JPY"); // TODO: 定数化する
    	ltvManager.sendLtvConversion(10317);

        AnalyticsManager.sendEvent(me,
                "purchase", // action
                null, // category
                null, // label
                null, // _product_id
                null, // _product_category_id
                null, // _product_category_name
                amount, // _price
                1, // _quantity
                "JPY"
        );

		Log.i(TAG, "sendPurchaseLtvConversion: cachedUserId:"+cachedUserId+" quantity:"+amount);
    }


    /**
     * ADエンジン連携：resume 送信
     * cachedUserIdがあれば、resumeを送信、なければ送信しない。
     */
    public static void sendResumeEvent() {
    	// cachedUserId stays empty until sendLaunchEvent runs, so resumes before the first launch
    	// event are not reported.
    	if (cachedUserId.isEmpty()) {
    		Log.i(TAG, "sendResumeEvent: cachedUserId is empty, so skipped");
    		return;
    	}

    	AdEvents.sendResumeEventWithFox("");

   		Log.i(TAG, "sendResumeEvent: cachedUserId: " + cachedUserId);

    }
    /**
     * VersionCodeを取得
     *
     * @return version code
     */
    public static int getVersionCode() {
    	try {
			// Falls back to 0 if the package lookup fails, which getBuildVersion then turns into
			// the text 0.
			return me.getPackageManager().getPackageInfo(me.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
    }
    /**
     * versionNameを取得します
     *
     * @return versionName
     */
    public static String getReleaseVersion() {
		try {
		    return me.getPackageManager().getPackageInfo(me.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		    return "0";
		}
    }
    /**
     * versionCodeを取得します
     *
     * @return versionCode
     */
    public static String getBuildVersion() {
    	// Version code as text, e.g. 123 becomes the string 123.
    	return String.valueOf(getVersionCode());
    }
    /**
     * インスタンスを取得します
     * 
     * @return
     */
    public static Object getActivity() {
    	// Returns null before onCreate has run.
    	return me;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    	
    	Log.d(TAG, "onCreate() intent: "+getIntent());
    	
    	// Assigned first so that static helpers reading me work for the rest of onCreate and
    	// afterwards.
    	me = this;

        try
        {
            getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        //イベントフックのチェック
        Intent intent = this.getIntent();
        // A launch intent carrying an authentication callback URI is handled here; intents
        // delivered later go through onNewIntent.
        if (intent != null)
        {
            callFacebookAuthenticationMethod(intent);
        	callTwitterAuthenticationMethod(intent);
            callLineAuthenticationMethod(intent);

            //★★★ アジャストアプリ間のURL引き継ぎを行います
            Uri deepLinkUri = intent.getData();
            Adjust.appWillOpenUrl(deepLinkUri);
        }

        // Create Google Play games helper client
        googlePlayGamesClientHelper = new GamesClientHelperImpl(this, this);
        
        //通知アイコン
        sLocalNotificationIcon = R.drawable.icon;
		// Decoded once and reused for every scheduled notification.
		sLargeLocalNotificationIcon = BitmapFactory.decodeResource(
				this.getResources(), sLocalNotificationIcon);
        //アプリ名を取得
		sAppName = this.getString(R.string.app_name);
		Cocos2dxActivity.setResourceID(R.drawable.icon, R.string.app_name);

        // 広告IDを取得
        AdIdHelper.getAdvertisingInfo(getApplicationContext(), new AdIdHelper.GetAdvertisingInfoComplete() {
            @Override
            public void onComplete() {

            }
        });
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
        super.onCreate(savedInstanceState);		

		setSingleTouchMode(true);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        GL2JNIViewUtils.setSurfaceFormat(glSurfaceView, false, 16, 8);

        return glSurfaceView;
    }

    private static void getCampaignUri(Intent intent) {

		if (intent == null) {
			return;
		}

		String scheme = intent.getScheme();
    	if (scheme == null){
			return;
		}

    	if(scheme.equals("super-gundam-royal")){
			Uri uri = intent.getData();
			if (uri != null){
				String queryString = uri.getQuery();
				if (queryString != null){
					pushQueryString(queryString);
				}
			}
		}
	}

    public static void createNotificationChannel(String id, String name, int importance) {
		// NotificationChannel exists only from Android O, so on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		NotificationManager manager = (NotificationManager)me.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
		Log.d(TAG, "createNotificationChannel called: id=" + id + "name=" + name + "importance=" + importance);
    }
    
    /**
     * ローカル通知を登録します
     * 
     * @param str メッセージ内容
     * @param delay_sec 通知時刻までの秒数
     * @param notification_id 通知ID
     */
	public static void registerLocalNotification(String str, int delay_sec, int notification_id) {
		
		Log.v(TAG, "registerLocalNotification");

		// The alarm fires delay_sec seconds from now in wall-clock time, e.g. 3600 schedules it
		// one hour ahead; RTC_WAKEUP wakes the device for it, and registering the same
		// notification_id again replaces the earlier alarm.
		AlarmManager am = (AlarmManager) me.getSystemService(ALARM_SERVICE);
		PendingIntent pIntent = getPendingIntent(str, notification_id);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, delay_sec);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
	}

	/**
	 * ローカル通知を解除します
	 * 
	 * @param notification_id 通知ID
	 */
	public static void unregisterLocalNotification(int notification_id) {

		Log.v(TAG, "unregisterLocalNotification");

		// PendingIntent matching ignores extras, so a null message still matches the intent
		// registered under the same notification_id and cancels it.
		PendingIntent pIntent = getPendingIntent(null, notification_id);
		AlarmManager am = (AlarmManager) me.getSystemService(ALARM_SERVICE);
		am.cancel(pIntent);
	}

	/**
	 * ローカル通知で利用するPending Intentを取得します
	 * 
	 * @param str
	 * @param notification_id
	 * @return
	 */
	private static PendingIntent getPendingIntent(String str,
			int notification_id) {
		// The receiver gets the message, app name, both icons, this activity's class name and the
		// channel ID as extras.
		Intent intent = new Intent(me.getApplicationContext(),
				LocalNotificationReceiver.class);
		intent.putExtra("notification_id", notification_id);
		intent.putExtra("message", str);
		intent.putExtra("app_name", sAppName);
		intent.putExtra("icon", sLocalNotificationIcon);
		intent.putExtra("large_icon", sLargeLocalNotificationIcon);		
		intent.putExtra("class", me.getClass().getName());
		intent.putExtra("channel_id", NOTIFICATION_CHANNEL_ID);
		// notification_id doubles as the request code so each ID gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT swaps in the new extras when one already exists.
		return PendingIntent.getBroadcast(me, notification_id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    @Override
    protected void onStart()
    {    	
    	Log.d(TAG, "onStart()");
    	super.onStart();
    	
        Intent intent = this.getIntent();
        if (intent != null) {
            // Only intents with a data URI trigger the tracking send and campaign query
            // forwarding; onStart sees the newest intent because onNewIntent calls setIntent.
            String strData = intent.getDataString();
            if (strData != null) {
                //ADエンジン連携 トラッキングURL送信
                AdEvents.sendStopEvent(strData);
                getCampaignUri(intent);
            }
        }

    	// Reconnects when an earlier connect succeeded or a forced disconnect requested it,
    	// pairing with the disconnect in onStop.
    	if(isGooglePlayGamesServicesConnected) {
            googlePlayGamesClientHelper.connect();
    	}
    }
    
    @Override
    protected void onRestart()
    {
        Log.d(TAG, "onRestart()");
    	super.onRestart();
    }
    
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume()");
        
        // Sakasho is resumed before the superclass, mirroring onPause, where it is paused before
        // the superclass.
        SakashoSystem.resume();
        
    	super.onResume();

        //ADエンジン連携 リジューム送信
        this.sendResumeEvent();
        //ADエンジン連携 リエンゲージメント送信
        AdManager adManager = new AdManager(this);
        // Uses the current intent, which onNewIntent replaces, so re-engagement sees the most
        // recent launch URI.
        adManager.sendReengagementConversion(this.getIntent());
        //AdForce アナリティクス起動イベント送信
        AnalyticsManager.sendStartSession(this);
    }
    
    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause()");
        
        SakashoSystem.pause();
        
    	super.onPause();
    }

    @Override
    protected void onStop()
    {   
    	Log.d(TAG, "onStop()");
    	super.onStop();

        // Disconnecting here leaves isGooglePlayGamesServicesConnected set, so the next onStart
        // reconnects.
        if (googlePlayGamesClientHelper.isConnecting() || googlePlayGamesClientHelper.isConnected()) {
        	googlePlayGamesClientHelper.disconnect();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
    	super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.d(TAG, "onNewIntent() intent: "+intent);

        // Replacing the stored intent lets onStart and onResume act on this intent instead of the
        // original launch intent.
        setIntent(intent);
    	if(intent!=null) {
            callFacebookAuthenticationMethod(intent);
    		callTwitterAuthenticationMethod(intent);
            callLineAuthenticationMethod(intent);

            //★★★ アジャストアプリ間のURL引き継ぎを行います
            Uri deepLinkUri = intent.getData();
            Adjust.appWillOpenUrl(deepLinkUri);
        }
    }

    /**
     * Acts only on ACTION_VIEW intents whose URI host is facebook_callback, taking the access
     * token from query parameter h; e.g. path /linkage with h=abc calls openURLHook(3) and then
     * linkFacebook with abc, while any other path does nothing.
     */
    private void callFacebookAuthenticationMethod(Intent data) {
        if(Intent.ACTION_VIEW.equals(data.getAction())) {
            Uri uri = data.getData();
            String host = uri != null ? uri.getHost() : null;
            if(FACEBOOK_CALLBACK.equals(host)) {
                String accessToken = uri.getQueryParameter("h");
                if (uri.getPath().equals(CREATE_PLAYER_PATH)) {
                    openURLHook(3);
                    FacebookLinkage.createPlayerFromFacebook(accessToken);
                } else if(uri.getPath().equals(LINK_WITH_FACEBOOK_PATH)){
                    openURLHook(3);
                    FacebookLinkage.linkFacebook(accessToken);                    
                }
            }
        }
    }

    /**
     * Same dispatch as the Facebook handler with host twitter_callback and hook type 1, but no
     * token is read from the URI.
     */
    private void callTwitterAuthenticationMethod(Intent data) {
        if(Intent.ACTION_VIEW.equals(data.getAction())) {
            Uri uri = data.getData();
            String host = uri != null ? uri.getHost() : null;
            if(TWITTER_CALLBACK.equals(host)) {
                if (uri.getPath().equals(TWITTER_CREATE_PLAYER_PATH)) {
                    openURLHook(1);                    
                    TwitterLinkManager.createPlayerFromTwitter();
                } else if(uri.getPath().equals(LINK_WITH_TWITTER_PATH)){
                    openURLHook(1);                    
                    TwitterLinkManager.linkWithTwitter();
                }
            }
        }
    }   
    
    /**
     * Same dispatch with host line_callback and hook type 2; as with Twitter, nothing is read from
     * the query.
     */
    private void callLineAuthenticationMethod(Intent data){

    	   if(Intent.ACTION_VIEW.equals(data.getAction())) {
    		   Uri uri = data.getData();
    		   String host = uri != null ? uri.getHost() : null;
    		   if(LINE_CALLBACK.equals(host)){

    			   if(uri.getPath().equals(LINE_CREATE_PLAYER_PATH)) {
    				   openURLHook(2);
    				   LineLinkageManager.createPlayerAfterOAuth();
    			   }else if(uri.getPath().equals(LINK_WITH_LINE_PATH)) {
    				   openURLHook(2);
    				   LineLinkageManager.linkWithLineAfterOAuth();
    			   }
    		   }
    	   }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	Log.i(getClass().getSimpleName(), "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);

    	super.onActivityResult(requestCode, resultCode, data);
    	
        // Google Play games sign-in result: reconnect on success
        if (requestCode == GamesClientHelperImpl.REQUEST_SIGN_IN) {
            // A successful sign-in retries the connect and keeps the pending flag set until
            // onConnected or onError; any other result clears it.
            if (resultCode == Activity.RESULT_OK) {
                googlePlayGamesClientHelper.connect();
            } else {
                isGooglePlayGamesServicesChildActivityActive = false;
            }
        }
        // Results for request code 10004 and for the achievements screen end the pending state
        // whatever the result code.
        if (requestCode == 10004) {
        	isGooglePlayGamesServicesChildActivityActive = false;
        }
        if (requestCode == GamesClientHelperImpl.REQUEST_ACHIEVEMENTS) {
        	isGooglePlayGamesServicesChildActivityActive = false;
        }
        // result code 10001 from these screens: reconnect required
        if (requestCode == 10004 || requestCode == GamesClientHelperImpl.REQUEST_ACHIEVEMENTS) {
        	if (resultCode == 10001) {
        		if (googlePlayGamesClientHelper.isConnected()) {
        			Log.i(this.getClass().getSimpleName(), "Disconnected from Google Play games services");
        			googlePlayGamesClientHelper.disconnect();
        			// Setting the flag after disconnecting makes the next onStart reconnect.
        			isGooglePlayGamesServicesConnected = true;
        		}
        	}
        }
    }



    // Call to OpenURL
    private static native void openURLHook(int type);
    // Call to Campaign uri
    private static native void pushQueryString(String url);

    // native method
    private native void initializeSakasho(int applicationId, String url, String host);

	/**
	 * Records the session as connected so onStart reconnects after the app returns, and ends any
	 * pending connect.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
    	Log.i(this.getClass().getSimpleName(), "onConnected");
    	isGooglePlayGamesServicesConnected = true;
    	isGooglePlayGamesServicesChildActivityActive = false;
	}

	/**
	 * Only the pending flag is cleared; isGooglePlayGamesServicesConnected keeps its earlier
	 * value.
	 */
	@Override
	public void onError(ConnectionResult ret) {
    	Log.e(this.getClass().getSimpleName(), "onError");
    	isGooglePlayGamesServicesChildActivityActive = false;
	}

}
