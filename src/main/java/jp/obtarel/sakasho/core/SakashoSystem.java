package jp.obtarel.sakasho.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DeviceInfoJson;
import unnamed.SaveDataVersion;

/**
 * The SDK's shared runtime: log switches (a release build: all off), threads, the current activity,
 * identifiers, the session's setting and server time, and the per-game key/value store.
 */
public final class SakashoSystem {

  private static final String TAG = "SakashoSystem";
  private static final String GAME_STORE_PREFIX = "sakasho_game_";
  private static final String SYSTEM_STORE = "sakasho_system";
  private static final String KNOWN_GAMES_KEY = "known_game_ids";
  private static final String INSTALL_ID_KEY = "install_id";

  private static Handler sdkWorker;
  private static final ExecutorService platformThread = Executors.newSingleThreadExecutor();
  private static final ExecutorService billingThread = Executors.newSingleThreadExecutor();
  private static final ExecutorService background = Executors.newCachedThreadPool();
  private static final AtomicInteger requestIds = new AtomicInteger();
  private static final Set<Integer> canceledCalls = ConcurrentHashMap.newKeySet();

  private static volatile String activeGameId;
  private static volatile JSONObject setting = new JSONObject();
  private static volatile long serverTimeOffsetSeconds;
  private static volatile boolean resumed;
  private static volatile String advertisingId;

  private SakashoSystem() {
  }

  // ---- log and debug switches: a release build ----

  public static boolean isDebugLogEnabled() {
    return false;
  }

  /** False: certificate pinning enforced, no plain-http scheme. */
  public static boolean isDebugBuild() {
    return false;
  }

  public static void handleLoadLibraryError() {
    Log.e(TAG, "the native sakasho library could not be loaded");
  }

  // ---- flags and lookups ----

  public static boolean isOnUnity() {
    return false;
  }

  /** The native game cancels a call by its id; its answer then becomes CALL_CANCELED. */
  public static void cancelCall(final int callId) {
    canceledCalls.add(callId);
  }

  public static boolean isCallCanceled(final int callId) {
    return canceledCalls.contains(callId);
  }

  /** The payment data version from the session's setting ({@code payment_type}, default Mixed). */
  public static SaveDataVersion getPaymentType() {
    final SaveDataVersion version = SaveDataVersion.fromValue(setting.optInt("payment_type", 0));
    return version != null ? version : SaveDataVersion.Mixed;
  }

  // ---- threads ----

  /** The SDK worker: a thread with a looper (billing set-up answers and handlers live on it). */
  public static synchronized void runOnSdkWorker(final Runnable task) {
    if (sdkWorker == null) {
      final HandlerThread thread = new HandlerThread("sakasho-worker");
      thread.start();
      sdkWorker = new Handler(thread.getLooper());
    }
    sdkWorker.post(task);
  }

  /** The platform (game) thread. */
  public static void runOnPlatformThread(final Runnable task) {
    platformThread.execute(task);
  }

  /** The main thread (callers busy-wait on another thread meanwhile). */
  public static void runOnMainThread(final Runnable task) {
    new Handler(Looper.getMainLooper()).post(task);
  }

  /** A worker that may block. */
  public static void runInBackground(final Runnable task) {
    background.execute(task);
  }

  public static void runOnBillingThread(final Runnable task) {
    billingThread.execute(task);
  }

  // ---- lifecycle and context ----

  public static void resume() {
    resumed = true;
  }

  public static void pause() {
    resumed = false;
  }

  /** The current activity: the engine's. */
  public static Activity getActivity() {
    return (Activity) Cocos2dxActivity.getContext();
  }

  public static Context getContext() {
    return Cocos2dxActivity.getContext();
  }

  /** The app's version name. */
  public static String getAppVersionName(final Activity activity) {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  public static JSONObject getDeviceData() {
    return DeviceInfoJson.buildDeviceInfo(getContext());
  }

  // ---- identifiers and URLs ----

  /** A new id for each request. */
  public static int nextRequestId() {
    return requestIds.incrementAndGet();
  }

  /** The advertising id; null when none is known. */
  public static String getAdvertisingId() {
    return advertisingId;
  }

  /** Set by the app once it has the advertising id. */
  public static void setAdvertisingId(final String id) {
    advertisingId = id;
  }

  /** The per-install id. */
  public static String getInstallId() {
    final SharedPreferences prefs = systemStore();
    String id = prefs.getString(INSTALL_ID_KEY, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString(INSTALL_ID_KEY, id).commit();
    }
    return id;
  }

  /** A new device name. */
  public static String newDeviceName() {
    return UUID.randomUUID().toString();
  }

  /** The web base URL put before token endpoints, from the session's setting. */
  public static String getWebBaseUrl() {
    return setting.optString("web_base_url", "");
  }

  // ---- session ----

  /** The server time of the last session, in seconds. */
  public static void setServerTime(final int serverTime) {
    serverTimeOffsetSeconds = serverTime - System.currentTimeMillis() / 1000L;
  }

  public static void setSetting(final JSONObject newSetting) throws JSONException {
    setting = new JSONObject(newSetting.toString());
  }

  /** Resets the local session state. */
  public static void resetLocalSession() {
    setting = new JSONObject();
    serverTimeOffsetSeconds = 0;
  }

  // ---- games and their stores ----

  public static void setActiveGameId(final String gameId) {
    activeGameId = gameId;
  }

  /** The active game id; also the game whose sibling games' tokens are collected. */
  public static String getActiveGameId() {
    return activeGameId;
  }

  /** The game ids whose stored token and device name this app may read. */
  public static Iterable<String> getReadableGameIds(final String gameId) {
    final List<String> ids = new ArrayList<String>();
    if (gameId != null) {
      ids.add(gameId);
    }
    final Set<String> known = systemStore().getStringSet(KNOWN_GAMES_KEY, null);
    if (known != null) {
      for (final String id : known) {
        if (!ids.contains(id)) {
          ids.add(id);
        }
      }
    }
    return ids;
  }

  /** Non-null when the active game's store can be read. */
  public static Object getActiveGameStore() {
    return activeGameId == null || getContext() == null ? null : gameStore(activeGameId);
  }

  public static String loadGameValue(final String key) {
    return loadGameValue(activeGameId, key);
  }

  public static boolean saveGameValue(final String key, final String value) {
    return saveGameValue(activeGameId, key, value);
  }

  public static void removeGameValue(final String key) {
    if (activeGameId != null) {
      gameStore(activeGameId).edit().remove(key).commit();
    }
  }

  public static String loadGameValue(final String gameId, final String key) {
    if (gameId == null) {
      return null;
    }
    return gameStore(gameId).getString(key, null);
  }

  public static boolean saveGameValue(final String gameId, final String key, final String value) {
    if (gameId == null) {
      return false;
    }
    final Set<String> known = new java.util.HashSet<String>(
        systemStore().getStringSet(KNOWN_GAMES_KEY, new java.util.HashSet<String>()));
    if (known.add(gameId)) {
      systemStore().edit().putStringSet(KNOWN_GAMES_KEY, known).commit();
    }
    return gameStore(gameId).edit().putString(key, value).commit();
  }

  /** True when the key's first backup ({@code key.backup}) is kept, or the key holds nothing to back up. */
  public static boolean isBackedUp(final String gameId, final String key) {
    return loadGameValue(gameId, key + ".backup") != null || loadGameValue(gameId, key) == null;
  }

  /** Deletes the game's local player values (token and device name); their first backups stay. */
  public static boolean deletePlayerValues(final String gameId) {
    if (gameId == null) {
      return false;
    }
    return gameStore(gameId).edit().remove("SAKASHO_TOKEN_KEY").remove("sakasho_random_uuid").commit();
  }

  // ---- the SDK's own store ----

  public static String loadString(final String key) {
    return systemStore().getString(key, null);
  }

  public static void saveString(final String key, final String value) {
    systemStore().edit().putString(key, value).commit();
  }

  /** True when the text stored under the key contains the value (an empty value is in nothing). */
  public static boolean containsValue(final String value, final String key) {
    final String stored = loadString(key);
    return stored != null && value != null && !value.isEmpty() && stored.contains(value);
  }

  private static SharedPreferences gameStore(final String gameId) {
    return getContext().getSharedPreferences(GAME_STORE_PREFIX + gameId, Context.MODE_PRIVATE);
  }

  private static SharedPreferences systemStore() {
    return getContext().getSharedPreferences(SYSTEM_STORE, Context.MODE_PRIVATE);
  }
}
