/*
 * A layout with an apply button and a close button that passes each tap on to an optional
 * WatchAdGifListener. setLayout only stores the layout and button ids. setupView then reads those
 * ids to inflate the view and attach the click handlers, so setLayout must be called first.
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

public class WatchAdGifDialog extends ConstraintLayout {

    public Context mContext;
    public WatchAdGifListener mListener;
    public View mThisView;
    public ViewGroup mParent;
    @IdRes
    public int mApplayButton;
    @IdRes
    public int mCloseButtonId;
    @LayoutRes
    public int mLayoutResID;
    public Activity mActivity;

    public WatchAdGifDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Apply and close do nothing when no listener has been set.
     */
    private void doApply() {
        if (mListener != null) {
            mListener.onApply();
        }
    }

    private void doColse() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    public void setupView() {
        // With attachToRoot set to true, inflate returns this layout itself, so mThisView refers
        // to this view. Calling setupView twice adds the layout a second time.
        mThisView = LayoutInflater.from(mContext).inflate(mLayoutResID, this, true);

        mThisView.findViewById(mApplayButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doApply();
            }
        });

        mThisView.findViewById(mCloseButtonId).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doColse();
            }
        });
    }

    /**
     * Only records the ids; nothing is inflated until setupView runs.
     */
    public void setLayout(@LayoutRes int layoutRes, @IdRes int applayButtonId, @IdRes int closeButtonId) {
        mLayoutResID = layoutRes;
        mApplayButton = applayButtonId;
        mCloseButtonId = closeButtonId;
    }

    public void setOnWatchAdGifDialogListener(WatchAdGifListener listener) {
        mListener = listener;
    }

    public interface WatchAdGifListener {
        public void onApply();
        public void onClose();
    }
}
