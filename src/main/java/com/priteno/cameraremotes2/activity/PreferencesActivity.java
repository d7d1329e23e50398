/*
 * Shows the settings layout and closes the screen when its back button is tapped.
 */
package com.priteno.cameraremotes2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priteno.cameraremotes2.R;

/**
 * PreferenceActivity is a deprecated platform class; this suppresses the warnings from using it.
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity implements View.OnClickListener {

    private static final String TAG = "[PCR]PreferencesActivity";

    /**
     * Points to this activity once onCreate has run; onClick finishes through it, so it is null
     * before then.
     */
    public Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"### onCreate ###");
        super.onCreate(savedInstanceState);

        mActivity = this;

        // Display user interface
        setContentView(R.layout.settings);

        // Menu link
        ImageButton backBtn = findViewById(R.id.back_btn);
        // The activity is its own click listener, so taps reach onClick below.
        backBtn.setOnClickListener(this);

        // Deprecated feature
        TextView tv = findViewById(R.id.preference_deprecated_summary);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG,"### onClick ###");
        int id = v.getId();
        // Only the back button is handled; clicks from any other view are ignored.
        if (R.id.back_btn == id) {
            mActivity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"### onDestroy ###");
        super.onDestroy();
    }
}
