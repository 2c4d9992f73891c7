/*
 * Loads the picture at the URI for display, capped at the longer screen side, and on a fresh start
 * opens a share chooser for the same URI.
 */
package com.evmetor.photoeditor.toonlab.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import common.effect.ai.base.util.TempFileHelper;

import imagelib.bitmap.tools.io.BitmapLoadCallback;
import imagelib.bitmap.tools.io.BitmapLoader;

/**
 * Shows the saved picture at the "uri" extra and hands it to the system share sheet.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra("uri");
        final ImageView pictureView = new ImageView(this);
        setContentView(pictureView);
        // The bitmap is loaded again on every creation because the ImageView is rebuilt each time.
        BitmapLoader.loadBitmap(this, uri, TempFileHelper.getMaxImageSize(this), new BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                pictureView.setImageBitmap(bitmap);
            }
        });
        // Guarded so that a re-created screen does not open the chooser a second time.
        if (savedInstanceState == null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Gives the app chosen in the sheet read access to the URI for this send.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, null));
        }
    }
}
