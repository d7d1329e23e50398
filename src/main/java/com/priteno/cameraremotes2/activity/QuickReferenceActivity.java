/*
 * Displays the fixed quick reference layout and logs when the screen is created and destroyed.
 */
package com.priteno.cameraremotes2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.priteno.cameraremotes2.R;

/**
 * Extends plain Activity, not AppCompatActivity, so no support-library features apply here.
 */
public class QuickReferenceActivity extends Activity {

    private static final String TAG = "[PCR]QuickReferenceActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "### onCreate ###");
        super.onCreate(savedInstanceState);

        // Display user interface
        setContentView(R.layout.quick_reference);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "### onDestroy ###");
    }
}
