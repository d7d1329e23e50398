/*
 * Shows the app's preference screen from R.xml.preferences and routes clicks on five keys. Three
 * keys open app screens by custom action strings, one opens the system's app-details settings, and
 * one starts a support email. The support path first asks PermissionHelperActivity for write
 * storage permission. With it, it dumps logcat to a file and attaches that file through a
 * FileProvider URI. Without it, or when any log step fails, the email body notes why. The email
 * Intent is then routed through CustomIntentChoser so only the listed mail packages are offered.
 */
package com.priteno.cameraremotes2.preference;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.activity.PermissionHelperActivity;
import com.priteno.cameraremotes2.service.Constants;
import com.priteno.cameraremotes2.service.Utils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Static and reassigned on every onCreate, so it holds the manager of the most recently
     * created instance.
     */
    public static FragmentManager fragmentManager;
    private static final String TAG = "[PCR]PreferencesFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"### onCreate ###");

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        fragmentManager = getFragmentManager();

        try {

            // needed to handle preference click events: every key onPreferenceClick handles
            for (String key : new String[] {"preference_save_locations", "preference_camera_settings",
                    "preference_quick_reference", "preference_support", "preference_deprecated"}) {
                // If a key has no preference, the resulting exception is caught outside the loop,
                // and later keys in the array get no listener.
                Preference preference = findPreference(key);
                preference.setOnPreferenceClickListener(this);
            }

        } catch (Exception e) {
            Log.e(TAG,"## onCreate Exception: " + e.getMessage() + " ##",e);
        }
    }

    /**
     * Handles preferences button clicks
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.d(TAG,"### onPreferenceClick preference " + preference.getKey() + " ###");

        if ("preference_save_locations".equals(preference.getKey())) {
            // Implicit intents with custom action strings; the target activities are resolved by
            // the system from the manifest.
            startActivity(new Intent("com.priteno.cameraremotes2.savePath"));
        } else if ("preference_camera_settings".equals(preference.getKey())) {
            startActivity(new Intent("com.priteno.cameraremotes2.cameraSettings"));
        } else if ("preference_quick_reference".equals(preference.getKey())) {
            startActivity(new Intent("com.priteno.cameraremotes2.quickReference"));
        } else if ("preference_support".equals(preference.getKey())) {
            String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

          // The callback receives the permission result and builds the email either way, with or
          // without the log.
          PermissionHelperActivity.init(getActivity(), new PermissionHelperActivity.PermissionResultCallback() {
                  @Override
                  public void onPermissionResult(boolean permissionGranted) {
                      if (!permissionGranted) {
                          Log.d(TAG,"### onPermissionResult - permission not granted ###");
                      }

                      prepareContactSupportEmail(permissionGranted);
                  }
              }).checkManifestPermissions(permissions);

        } else if ("preference_deprecated".equals(preference.getKey())) {

            // Opens the system settings page for this app's package.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

        }

        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"### onDestroy ###");

        super.onDestroy();
    }

    /**
     * Prepares email support form by adding support email, subject, body and log file
     *
     * @param writePermissionGranted true if application has WRITE permission granted
     */
    private void prepareContactSupportEmail(boolean writePermissionGranted) {
        String supportEmail = getResources().getText(R.string.supportEmail).toString();
        String supportEmailSubject = getResources().getText(R.string.supportEmailSubject).toString();

        // Used in the log name and email body when the package lookup below fails.
        String appVersionName = "UNKNOWN_VERSION";
        boolean addLogAsAttachment = false;
        File logFile = null;
        StringBuilder appendContent = new StringBuilder();

        try {
            appVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG,"## prepareContactSupportEmail Exception: " + e.getMessage() + " ##",e);
        }

        // The attachment flag starts true and is cleared by any failed step below.
        if (writePermissionGranted) {
            addLogAsAttachment = true;
            try {
                String deviceModel = Build.MODEL;
                String androidVersion = Build.VERSION.RELEASE;
                // The file name fills the template with app version, device model, Android release
                // and a timestamp. If this throws, logFile stays null and the later existence
                // check clears the flag.
                String logName = String.format(Constants.LOG_NAME_TEMPLATE, appVersionName,
                        deviceModel, androidVersion, new SimpleDateFormat("yyyyMMddhhmmss").format(new Date()));

                logFile = new File(Utils.getLogDir(), logName);
            } catch (Exception e) {
                // ignore this
            }

            // create log file with WRITE permission if not exists
            if (logFile != null) {
                // Opening and closing a FileWriter creates the file empty, or truncates an
                // existing one, before logcat writes to it.
                try {

                    // create FileWriter object with file as parameter
                    FileWriter writer = new FileWriter(logFile.getAbsolutePath());

                    // close the file
                    writer.close();

                } catch (Exception e) {
                    Log.e(TAG, "## prepareContactSupportEmail - Exception " + e.getMessage() + " ##", e);
                    appendContent.append("\nFailed to create log file. Error: ").append(e.getMessage()).append("\n");
                    addLogAsAttachment = false;
                }
            }

            // write log file
            if (logFile != null) {
                try {
                    // -d dumps the current log and exits, and -f writes it to the file. The path
                    // is one argument, spaces and all, and the dump ends before the file is
                    // checked and attached.
                    Runtime.getRuntime().exec(new String[] {"logcat", "-df", logFile.getAbsolutePath(), "-v", "threadtime"}).waitFor();
                } catch (Exception e) {
                    Log.e(TAG,"## prepareContactSupportEmail - Exception " + e.getMessage() + " ##", e);
                    appendContent.append("\nFailed to write log dump. Error: ").append(e.getMessage()).append("\n");
                    addLogAsAttachment = false;
                }
            }

            // validate log file if exists
            try {
                //Test existence of generated log file before continue
                if (logFile == null || !logFile.exists() || !logFile.canRead()) {
                    // This also covers a null logFile from a failed name step, so the attachment
                    // is only added for a readable file.
                    Log.e(TAG, "## prepareContactSupportEmail - preference_support log file does not exist or can not be read ##");
                    appendContent.append("\nFailed to read log file. File does not exist or can not be read\n");
                    addLogAsAttachment = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "## prepareContactSupportEmail - Exception " + e.getMessage() + " ##", e);
            }

        } else {
            // No log file is made without the permission. The email goes out with this note
            // appended.
            appendContent.append("\nWrite permission is not granted!");
        }

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, supportEmailSubject);
            // The template receives Android release, device model, app version and the collected
            // failure notes, in that order.
            emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                    getResources().getText(R.string.supportEmailContent).toString(),
                    Build.VERSION.RELEASE, Build.MODEL, appVersionName, appendContent.toString()));

            // new task and read access to the attached file
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("text/plain");

            // getUriForFile only works for a provider declared under this authority whose paths
            // include the log directory.
            if (addLogAsAttachment) {
                // attach log file
                Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.priteno.cameraremotes2.activity.provider", logFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }

            // Only activities from these two packages are offered. If neither handles the Intent,
            // CustomIntentChoser falls back to a general chooser.
            String[] packageNames = new String[]{
                    "com.android.email",     // AOSP Email
                    "com.google.android.gm"  // Gmail
            };

            // create a chooser intent limited to the specified packages
            Intent chooserIntent = new CustomIntentChoser(getActivity()).generateCustomChooserIntent(emailIntent, packageNames);

            // start the chooser intent
            startActivity(chooserIntent);

        } catch (Exception e) {
            // Any failure building or starting the Intent is only logged, and no email screen
            // opens.
            Log.e(TAG,e.getMessage(),e);
        }
    }
}
