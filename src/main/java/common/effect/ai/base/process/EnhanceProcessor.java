/*
 * Binds one source bitmap and one material to a picture view and an AIImageProcess client. The
 * caller sets the activity, callback and bitmap, then calls start, which builds the client, adds
 * the view over the activity content and shows it. Go sends the bitmap with the material's effect
 * data. A success with an image goes to EnhanceCallback.onResult; any other outcome turns the
 * button to Retry and opens the photo tip. A back press goes first to the view and otherwise
 * cancels and releases the client.
 */
package common.effect.ai.base.process;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import c.e.a.a.f.AiPicShowCallback;

import com.evmetor.photoeditor.toonlab.view.ViewAIPicShowNew2;

import common.ads.manager.nativead.NativeManager;
import common.effect.ai.base.callback.EnhanceCallback;
import common.effect.ai.base.material.AiEffectMaterial;

import org.cyvirix.aiimage.AIImageError;
import org.cyvirix.aiimage.AIImageProcess;
import org.cyvirix.aiimage.AIResult;
import org.cyvirix.aiimage.AIResultImage;

/**
 * Shows the picked photo with its effect over the activity's content and, on Go, runs the effect
 * through AIImageProcess. The result and every view change reach the UI thread.
 */
public class EnhanceProcessor {
    private final Context mContext;
    private final AiEffectMaterial mMaterial;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private NativeManager mNativeManager;
    private Activity mActivity;
    private EnhanceCallback mCallback;
    private Bitmap mSrcBitmap;
    private ViewAIPicShowNew2 mView;
    private AIImageProcess mImageProcess;

    public EnhanceProcessor(Context context, AiEffectMaterial material) {
        mContext = context;
        mMaterial = material;
    }

    public void setNativeManager(NativeManager nativeManager) {
        mNativeManager = nativeManager;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setCallback(EnhanceCallback callback) {
        mCallback = callback;
    }

    public void setSrcBitmap(Bitmap bitmap) {
        mSrcBitmap = bitmap;
    }

    /**
     * setActivity, setCallback and setSrcBitmap must come first: the view is built on mActivity,
     * and the listeners and Go read the callback and bitmap when they fire.
     */
    public void start() {
        mImageProcess = new AIImageProcess(mContext, new AIImageProcess.ImageProcessListener() {
            @Override
            public void onSuccess(AIResult result) {
                // A success whose result is not an AIResultImage yields null here and is handled
                // as a failure on the UI thread.
                final Bitmap bitmap = result instanceof AIResultImage ? ((AIResultImage) result).getBitmap() : null;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            mCallback.onResult(bitmap);
                        } else {
                            showFailure();
                        }
                    }
                });
            }

            @Override
            public void onError(AIImageError error) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFailure();
                    }
                });
            }
        });

        mView = new ViewAIPicShowNew2(mActivity, mMaterial);
        mView.setViewClickCallBack(new AiPicShowCallback() {
            @Override
            public void onBack() {
                mCallback.onBackToList();
            }

            @Override
            public void onGo() {
                // Reads mSrcBitmap at the time of the tap, so a later setSrcBitmap changes what
                // the next Go sends.
                AIImageError.ErrorCode code = mImageProcess.processImage(mSrcBitmap, mMaterial.getEffectData());
                // AIIMAGE_BUSY is not a failure: a second Go while a job runs leaves the view as
                // it is, and the running job still reports through the listener.
                if (code != AIImageError.ErrorCode.AIIMAGE_SUCCESS && code != AIImageError.ErrorCode.AIIMAGE_BUSY) {
                    showFailure();
                }
            }

            @Override
            public void onSelectPhoto() {
                mCallback.onReselectPhoto();
            }
        });
        // Added after the activity's own layout, so the view is the last child of the content
        // frame and covers the layout.
        mActivity.addContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mView.setAIBitmapSrc(mSrcBitmap);
        mView.setPageTitle(mMaterial.getName());
        mView.setBtnTxt("Go");
        mView.show();
    }

    /**
     * Retry keeps the same Go handler, so tapping it sends the same bitmap and effect again.
     */
    private void showFailure() {
        mView.setBtnTxt("Retry");
        mView.showPhotoSelectorTip();
    }

    /**
     * True when the view used the back press itself. Otherwise the running job is cancelled, the
     * AI client released, and the callback told that the processor is dismissed.
     */
    public boolean onBackPressed() {
        // backKey returns true when the view handles the press itself, for instance by closing the
        // photo tip, and then the screen stays open.
        if (mView != null && mView.backKey()) {
            return true;
        }
        // Skipped when back comes before start, since the client exists only once start has run.
        if (mImageProcess != null) {
            mImageProcess.cancelProcess();
            mImageProcess.releaseAndClean();
        }
        mCallback.onDismissed();
        return false;
    }
}
