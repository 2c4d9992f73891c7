/*
 * Implemented by the screen that owns an EnhanceProcessor. onResult only ever gets a non-null
 * bitmap, because the processor handles failures itself.
 */
package common.effect.ai.base.callback;

import android.graphics.Bitmap;

/**
 * What EnhanceProcessor tells its screen. Every call comes on the UI thread.
 */
public interface EnhanceCallback {
    void onReselectPhoto();

    void onBackToList();

    void onPreviewReady(Bitmap bitmap);

    void onDismissed();

    void onResult(Bitmap bitmap);
}
