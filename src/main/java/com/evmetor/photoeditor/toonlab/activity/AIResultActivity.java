package com.evmetor.photoeditor.toonlab.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the AI result handed over as the "resultBmp" extra.
 */
public class AIResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView resultView = new ImageView(this);
        resultView.setImageBitmap((Bitmap) getIntent().getParcelableExtra("resultBmp"));
        setContentView(resultView);
    }
}
