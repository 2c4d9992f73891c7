/*
 * Stand-in for the reward-ad service, which is not rebuilt here: a placeholder ad that plays at
 * once and always rewards, unless a test asks for failures with setFailure.
 */
package common.ads.manager.reward;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class RewardAdManager {
    public static final int ERROR_NO_FILL = 3;

    private static final Map<String, RewardAdManager> sManagers = new HashMap<>();
    private static boolean sLoadFails;
    private static boolean sShowFails;
    private int mLoadRequests;

    public static synchronized RewardAdManager getInstance(String name) {
        RewardAdManager manager = sManagers.get(name);
        if (manager == null) {
            manager = new RewardAdManager();
            sManagers.put(name, manager);
        }
        return manager;
    }

    /**
     * From now on every load, or every show, fails.
     */
    public static void setFailure(boolean loadFails, boolean showFails) {
        sLoadFails = loadFails;
        sShowFails = showFails;
    }

    public void loadAd(Activity activity, RewardAdListener listener) {
        mLoadRequests++;
        if (sLoadFails && listener != null) {
            listener.onAdLoadFailed(ERROR_NO_FILL);
        }
    }

    /**
     * How many ads were asked for so far.
     */
    public int getLoadRequests() {
        return mLoadRequests;
    }

    /**
     * Plays the placeholder ad at once; overTime, the longest wait for an ad, is never reached.
     */
    public void showAd(Activity activity, long overTime, RewardAdListener listener) {
        listener.onAdLoading();
        if (sLoadFails) {
            listener.onAdLoadFailed(ERROR_NO_FILL);
        } else if (sShowFails) {
            listener.onAdShowFailed();
        } else {
            listener.onAdOpened();
            listener.onRewarded();
            listener.onAdClosed();
        }
    }

    public interface RewardAdListener {
        void onAdLoading();

        void onAdClick();

        void onAdLoadFailed(int errorCode);

        void onAdClosed();

        void onAdShowFailed();

        void onAdOpened();

        void onRewarded();
    }
}
