/*
 * A layout that prompts the user to watch a reward ad and, when its watch button is tapped, asks a
 * RewardAdManager to show the ad. It passes each ad lifecycle event on to an optional
 * WatchAdListener. setLayout inflates the view and wires the watch button. setRewardAdManager and
 * setShowAdActivity must be called before the first tap, because doWatchAd uses both fields.
 * showLoadingAd, hideLoadingAd and setupView have empty bodies here.
 */
package com.miribex.ui.rewardad;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import common.ads.manager.reward.RewardAdManager;

public class WatchAdDialog extends ConstraintLayout {

    public Context mContext;
    public WatchAdListener mListener;
    public RewardAdManager mRewardAdManager;
    public View mThisView;
    public ViewGroup mParent;
    @IdRes
    public int mWatchButton;
    @LayoutRes
    public int mLayoutResID;
    /**
     * Passed unchanged to showAd as its second argument.
     */
    public long mOverTime;
    public Activity mActivity;

    public WatchAdDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    private void doWatchAd() {
        // Each callback checks mListener for null, so events are simply dropped when no listener
        // is set.
        mRewardAdManager.showAd(mActivity, mOverTime, new RewardAdManager.RewardAdListener() {
            @Override
            public void onAdLoading() {
                showLoadingAd();
            }

            @Override
            public void onAdClick() {

            }

            @Override
            public void onAdLoadFailed(int errorCode) {
                // Both failure callbacks hide the loading state; the open and close callbacks do
                // not.
                hideLoadingAd();
                if (mListener != null) {
                    mListener.onAdLoadFailed();
                }
            }

            @Override
            public void onAdClosed() {
                // Starts loading the next ad as soon as this one closes, before the listener is
                // told.
                mRewardAdManager.loadAd(mActivity, null);
                if (mListener != null) {
                    mListener.onAdClose();
                }
            }

            @Override
            public void onAdShowFailed() {
                hideLoadingAd();
                if (mListener != null) {
                    mListener.onAdShowFailed();
                }
            }

            @Override
            public void onAdOpened() {
                if (mListener != null) {
                    mListener.onAdStart();
                }
            }

            @Override
            public void onRewarded() {
                if (mListener != null) {
                    mListener.onRewardEarned();
                }
            }
        });

    }

    public void setupView() {

    }

    public void showLoadingAd() {

    }

    public void hideLoadingAd() {

    }

    public View getThisView() {
        return mThisView;
    }

    /**
     * Inflating with attachToRoot set to true returns the root, so mThisView is this layout
     * itself. closeButtonId is not used here.
     */
    public void setLayout(@LayoutRes int layoutRes, @IdRes int watchButtonId, @IdRes int closeButtonId) {
        mWatchButton = watchButtonId;

        mLayoutResID = layoutRes;

        mThisView = LayoutInflater.from(mContext).inflate(mLayoutResID, this, true);

        mThisView.findViewById(mWatchButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doWatchAd();
            }
        });
    }

    public void setOnWatchAdDialogListener(WatchAdListener listener) {
        mListener = listener;
    }

    public void setRewardAdManager(RewardAdManager rewardAdManager, long overTime) {
        mRewardAdManager = rewardAdManager;
        mOverTime = overTime;
    }

    public void setShowAdActivity(Activity activity) {
        mActivity = activity;
    }


    /**
     * Each method matches one RewardAdManager callback: opened, rewarded, load failed, show failed
     * and closed.
     */
    public interface WatchAdListener {
        public void onAdStart();

        public void onRewardEarned();

        public void onAdLoadFailed();

        public void onAdShowFailed();

        public void onAdClose();
    }
}
