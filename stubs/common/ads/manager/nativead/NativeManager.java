/*
 * Stand-in for the native-ad service, which is not rebuilt here: there is no ad network, so every
 * request is answered with no ad to give.
 */
package common.ads.manager.nativead;

import android.app.Activity;
import android.content.Context;

public class NativeManager {
    public static final int ERROR_NO_FILL = 3;

    private static NativeManager sInstance;
    private int mLoadRequests;

    public static synchronized NativeManager getInstance(Context context, String channel) {
        if (sInstance == null) {
            sInstance = new NativeManager();
        }
        return sInstance;
    }

    public void loadAd(Activity activity, NativeAdListener listener) {
        mLoadRequests++;
        if (listener != null) {
            listener.onAdLoadFailed(ERROR_NO_FILL);
        }
    }

    /**
     * How many ads were asked for so far.
     */
    public int getLoadRequests() {
        return mLoadRequests;
    }

    public interface NativeAdListener {
        void onAdLoadFailed(int errorCode);
    }
}
