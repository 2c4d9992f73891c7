/*
 * Launches the picker only on a fresh start and finishes itself whatever the result. It opens
 * ProcessActivityNew2 only when a URI came back.
 */
package com.evmetor.photoeditor.toonlab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the system picker for one image and opens ProcessActivityNew2 with it and the material
 * this screen was given. A cancelled pick just closes the screen.
 */
public class AISinglePhotoSelectorActivity extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on re-creation, so a restored screen waits for the pending picker result instead
        // of opening a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, ProcessActivityNew2.class);
            intent.putExtra("uri", data.getData());
            // The material passes through unchanged, so the processing screen applies the effect
            // chosen earlier.
            intent.putExtra("ai_material", getIntent().getSerializableExtra("ai_material"));
            startActivity(intent);
        }
        // Runs for every result, including other request codes and cancels, so this screen never
        // stays on the back stack.
        finish();
    }
}
