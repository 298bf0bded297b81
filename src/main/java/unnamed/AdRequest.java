package unnamed;

public final class AdRequest extends jp.obtarel.sakasho.core.a.a.c {
    public AdRequest() {
        a("sakasho-ad-android/1.88.1");
    }

    /**
     * AdRequest$1 calls exactly one of these methods for each response it handles.
     */
    public static interface Callback {
        /** Called when client receive successfully callback from server. */
        void onSuccess();
        /** Called when the failure occurred. */
        void onFailure(AdError error);
        /** Called when some exceptions happen. */
        void onException(Throwable error);
    }
}
