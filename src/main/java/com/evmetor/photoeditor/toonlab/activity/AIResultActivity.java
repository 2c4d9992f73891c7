/*
 * Decodes the full-size image file named by the extra and shows it as the whole content view, so
 * the picture itself never travels in the intent.
 */
package com.evmetor.photoeditor.toonlab.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the AI result saved at the path in the "resultBmp" extra.
 */
public class AIResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView resultView = new ImageView(this);
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
        // ImageView empty instead of failing.
        resultView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("resultBmp")));
        setContentView(resultView);
    }
}
