/*
 * Declares an activity with only a log tag, adding no behaviour to AppCompatActivity.
 */
package com.priteno.cameraremotes2.activity;

import android.support.v7.app.AppCompatActivity;

public class RequestPermissionsActivity extends AppCompatActivity {

    private static final String TAG = "[PCR]RequestPermissionsActivity";
}
