/*
 * Takes an image URI and an effect material from the launching Intent, decodes the image and
 * passes it to an enhance processor that applies the effect. onCreate turns the URI into a usable
 * form and reads the material, then initData loads a size-capped bitmap in the background. Back on
 * the UI thread, an EnhanceTask is built and started, but only when the material has effect data.
 * The processor's callback sends the user to the result, photo-selection or home screen. The back
 * key goes to the running task first, and topToShare saves a bitmap publicly before opening the
 * share screen.
 */
package com.evmetor.photoeditor.toonlab.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import common.ads.manager.reward.RewardAdManager;
import common.ads.manager.nativead.NativeManager;
import common.effect.ai.base.config.AppChannel;
import common.effect.ai.base.process.EnhanceProcessor;
import common.effect.ai.base.material.AiEffectMaterial;
import common.effect.ai.base.callback.EnhanceCallback;
import common.effect.ai.base.util.TempFileHelper;

import com.evmetor.photoeditor.toonlab.R;
import com.evmetor.photoeditor.toonlab.application.CartoonFaceApplication;

import imagelib.bitmap.tools.io.BitmapLoadCallback;
import imagelib.bitmap.tools.io.BitmapLoader;
import imagelib.bitmap.tools.io.save.media.ImageSaveCallback;
import imagelib.bitmap.tools.io.save.media.ImageSaver;
import imagelib.bitmap.tools.io.save.media.SaveFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dobest.sysutillib.activity.FragmentActivityTemplate;

public class ProcessActivityNew2 extends FragmentActivityTemplate {
    /**
     * Assigned only after the bitmap loads and the material has effect data, so it can still be
     * null when onKeyDown runs; that is why onKeyDown checks it.
     */
    private EnhanceTask mEnhanceExcute;
    private Uri mSrcImageUri;
    /**
     * Set by the save callback in topToShare; while it is null, jumpShareActivity returns without
     * doing anything.
     */
    private Uri mShareImageUri;

    public AiEffectMaterial proceedingMaterial;
    public Bitmap srcBmpFromUser = null;
    public Bitmap enhanceScaledResultBmp = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_before_ad_main);
        Intent intent = getIntent();
        // Without a "uri" extra, mSrcImageUri stays null, so initData shows a toast and finishes
        // the activity.
        if (intent.hasExtra("uri")) {
            setSrcImageUri(intent.getParcelableExtra("uri"));
            try {
                if (mSrcImageUri != null) {
                    String path = mSrcImageUri.toString();
                    // Raw storage paths are turned into file URIs
                    if (!TextUtils.isEmpty(path) && path.startsWith("/storage/")) {
                        mSrcImageUri = Uri.fromFile(new File(path));
                    }
                }
            } catch (Exception e) {

            }

            // Calling finish does not end onCreate, so the return is needed to keep initData from
            // running on a closing activity.
            if (mSrcImageUri == null) {
                finish();
                return;
            }
        }
        if (getIntent() != null) {
            // If this extra is absent the material stays null, no EnhanceTask is created, and the
            // loading view stays visible.
            proceedingMaterial = (AiEffectMaterial) getIntent().getSerializableExtra("ai_material");
        }
        initData();

    }


    public void showLoading() {
        findViewById(R.id.loading_image).setVisibility(View.VISIBLE);
    }

    public void dismissLoading() {
        if(findViewById(R.id.loading_image).getVisibility() == View.VISIBLE)
        findViewById(R.id.loading_image).setVisibility(View.GONE);
    }

    public void initData() {
        showLoading();
        if (mSrcImageUri == null) {
            Toast.makeText(this, "Sorry, can't find your image!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The decoded size is capped by TempFileHelper.getMaxImageSize. The result is handed over
        // through runOnUiThread because the work below touches views and starts the processor.
        BitmapLoader.loadBitmap(this, mSrcImageUri, TempFileHelper.getMaxImageSize(this), new BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(final Bitmap loadedBitmap) {
                // Ignores a bitmap that arrives after the activity began finishing, and ignores a
                // null or recycled one.
                if (isFinishing() || loadedBitmap == null || loadedBitmap.isRecycled())
                    return;

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            srcBmpFromUser = loadedBitmap;
                            if (srcBmpFromUser != null && !srcBmpFromUser.isRecycled()) {
                                // The loading indicator is dismissed only on this path, right
                                // after the processor has been started.
                                if(proceedingMaterial!=null && proceedingMaterial.getEffectData() != null) {
                                    mEnhanceExcute = new EnhanceTask(ProcessActivityNew2.this, proceedingMaterial);
                                    mEnhanceExcute.start(srcBmpFromUser);
                                    dismissLoading();
                                }


                                }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }


        });
    }

    public void setSrcImageUri(Uri uri) {
        mSrcImageUri = uri;
    }

    /**
     * Called from the processor's onResult. Because this activity finishes after starting the
     * result screen, going back from that screen does not return here.
     */
    public void jumpToResultActivity(Bitmap finalBitmap) {
        Intent intent = new Intent(this, AIResultActivity.class);
        // A full-size bitmap would pass Binder's limit for an Intent, so the result screen gets the
        // path of a file that holds it. A failed write only logs, and the user stays here.
        File resultFile = new File(getCacheDir(), "resultBmp.png");
        // try-with-resources closes the stream even if compress throws. PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(resultFile)) {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        intent.putExtra("resultBmp", resultFile.getPath());
        startActivity(intent);
        finish();
    }
    public void jumpPhotoSelectorActivity(AiEffectMaterial material){
        Intent intent = new Intent(this, AISinglePhotoSelectorActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing selector instance and clears the
        // activities above it, instead of stacking a second selector.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ai_material", material);
        intent.putExtra("AIBoxFirstOpenGallery", false);
        intent.putExtra("reselect",true);
        startActivity(intent);
        finish();
    }
    public void jumpAIListActivity(){
        // Unlike the other jump methods, this one does not finish the current activity.
        startActivity(new Intent(this,HomeActivity.class));

    }

    /**
     * Looked up on each call from the singleton, using the application context and the app
     * channel; onResume uses it to request a native ad.
     */
    public NativeManager getNativeManger() {
        return NativeManager.getInstance(CartoonFaceApplication.getContext(), AppChannel.getChannel());
    }

    /**
     * Wraps one EnhanceProcessor. handleBackPressed can only forward once start has created the
     * processor; before that it returns false.
     */
    public class EnhanceTask {
        private final Activity activity;
        private EnhanceProcessor processor;
        private AiEffectMaterial material;
        private boolean done = false;
        private String tag;

        public EnhanceTask(Activity activity, AiEffectMaterial material) {
            this.activity = activity;
            this.material = material;

        }
        public AiEffectMaterial getMaterial(EnhanceTask task){
            return task.material;
        }
        private EnhanceProcessor createProcessor() {
            // The enclosing activity is passed as the constructor context, and the activity given
            // to EnhanceTask is passed separately through setActivity.
            EnhanceProcessor enhanceProcessor = new EnhanceProcessor(ProcessActivityNew2.this, material);
            enhanceProcessor.setNativeManager(getNativeManger());
            enhanceProcessor.setActivity(activity);
            enhanceProcessor.setCallback(new EnhanceCallback() {
                @Override
                public void onReselectPhoto() {
                    jumpPhotoSelectorActivity(material);
                }

                @Override
                public void onBackToList() {
                    jumpAIListActivity();
                }

                @Override
                public void onPreviewReady(Bitmap bitmap) {

                }

                @Override
                public void onDismissed() {
                    onProcessDismissed();
                }

                @Override
                public void onResult(Bitmap bitmap) {
                    // Keeps the result in the public field before writing it to a cache file and
                    // leaving this screen.
                    enhanceScaledResultBmp = bitmap;
                    jumpToResultActivity(bitmap);

                }
            });
            return enhanceProcessor;

        }


        public void onProcessDismissed() {

        }

        /**
         * Every call builds a new processor and replaces the reference held in processor.
         */
        public void start(Bitmap bitmap) {
            processor = createProcessor();
            processor.setSrcBitmap(bitmap);
            processor.start();
        }

        public boolean isDone() {
            return done;
        }

        public boolean handleBackPressed() {
            if (processor != null) {
                return processor.onBackPressed();
            }
            return false;
        }
    }

    public void jumpShareActivity() {
        if (mShareImageUri == null) {
            return;
        }

        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("uri", mShareImageUri);
        intent.putExtra("isFromAIBox", true);
        startActivity(intent);
        finish();
    }

    public void topToShare(Bitmap bitmap) {
        // Saved as JPEG into the public Pictures folder under a folder named by the app_name
        // string. On success, the returned URI drives jumpShareActivity; a failure only logs.
        ImageSaver.saveImage(getApplicationContext(), bitmap,
                SaveFolder.PICTURES, getResources().getString(R.string.app_name), Bitmap.CompressFormat.JPEG,
                new ImageSaveCallback() {
                    @Override
                    public void onSaved(Uri uri) {
                        mShareImageUri = uri;
                        Toast.makeText(ProcessActivityNew2.this, "picture save successfully", Toast.LENGTH_SHORT).show();
                        jumpShareActivity();

                    }

                    @Override
                    public void onSaveFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    public RewardAdManager getReWardAdManager() {
        return RewardAdManager.getInstance("ai_reward");
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        // Asks for a native ad each time the screen resumes, before super.onResume runs.
        getNativeManger().loadAd(this, null);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mEnhanceExcute != null) {
                // When the processor consumes the back press, returning true skips the default
                // handling, which would otherwise finish this activity.
                if (mEnhanceExcute.handleBackPressed()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
