/*
 * Builds one AiEffectMaterial per entry from three parallel string arrays and lists the names. A
 * tapped row's material goes to the photo selector.
 */
package com.evmetor.photoeditor.toonlab.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evmetor.photoeditor.toonlab.R;

import common.effect.ai.base.material.AiEffectMaterial;

/**
 * The launcher: lists the AI effects; a tap picks a photo for that effect.
 */
public class HomeActivity extends ListActivity {
    private AiEffectMaterial[] mMaterials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = getResources().getStringArray(R.array.ai_effect_names);
        String[] keys = getResources().getStringArray(R.array.ai_effect_keys);
        String[] types = getResources().getStringArray(R.array.ai_effect_types);
        // The three arrays must share one order, and keys and types need at least names.length
        // entries; a shorter one throws ArrayIndexOutOfBoundsException in the loop.
        mMaterials = new AiEffectMaterial[names.length];
        for (int i = 0; i < names.length; i++) {
            mMaterials[i] = new AiEffectMaterial(names[i], keys[i], types[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, AISinglePhotoSelectorActivity.class);
        // position indexes mMaterials directly because the adapter lists names in the same order
        // the materials were built.
        intent.putExtra("ai_material", mMaterials[position]);
        startActivity(intent);
    }
}
