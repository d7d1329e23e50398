/*
 * Shows the stored image folders as a checkable list and writes the user's choices back to shared
 * preferences. prepareList reads two JSON arrays: every known folder and the selected ones. It
 * builds two parallel lists, folder text and checked flag. The adapter gets these same list
 * objects, so row clicks, the adapter's remove button and results from AddPathActivity all edit
 * one shared state. save() serializes that state only when the save button is pressed. Back and
 * cancel close without writing.
 */
package com.priteno.cameraremotes2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.preference.SavePathListAdapter;
import com.priteno.cameraremotes2.service.Constants;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lets the user pick which folders are selected for saving images, and add or remove folders. The
 * list lives in the shared preferences file "com.priteno.cameraremote". The folder in
 * "SETTING_IMAGE_SAVE_PATH" can be neither unchecked nor removed here.
 */
public class SavePathActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "[PCR]SavePathActivity";

    /**
     * Both fields are set to this in onCreate and serve as the Context for toasts, preferences and
     * finishing.
     */
    public SavePathActivity mSavePathActivity = null;
    public Activity mActivity = null;
    /**
     * Parallel with entryChecked: index i of each list describes the same folder. Both are handed
     * by reference to the adapter, so any add or remove must touch both lists at the same index.
     */
    private ArrayList<String> entries = null;
    private ArrayList<Boolean> entryChecked = null;
    /**
     * The folder stored under SETTING_IMAGE_SAVE_PATH. It is used to refuse unchecking or removing
     * that row.
     */
    private String currentSavePath = null;
    private SavePathListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"### onCreate ###");

        super.onCreate(savedInstanceState);

        mSavePathActivity = this;
        mActivity = this;

        setContentView(R.layout.path_list);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.add_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        // prepareList must run first because the adapter takes the lists it builds. If anything
        // here throws, the exception is only logged and no adapter is set.
        try {
            // prepare entries
            prepareList();

            // generate list adapter
            adapter = new SavePathListAdapter(mActivity, entries, entryChecked, currentSavePath, this);

            // get view elements
            ListView lv = findViewById(R.id.list);

            // set list adapter for list view
            lv.setAdapter(adapter);
            // set checkable items
            lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            // set on item click listener
            lv.setOnItemClickListener(this);

        } catch (Exception e) {
            Log.e(TAG,"## onCreateDialogView Exception: " + e.getMessage() + "##",e);
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG,"### onClick ###");
        if (R.id.back_btn == view.getId()) {
            mActivity.finish();
        } else if (R.id.cancel_btn == view.getId()) {
            mActivity.finish();
        } else if (R.id.add_btn == view.getId()) {
            // Ten folders is the cap. The add screen only opens while fewer are listed.
            if (entries.size() == 10) {
                Toast.makeText(mActivity, R.string.err_max_paths_reached, Toast.LENGTH_LONG).show();
            } else {
                Intent startAddPathActivity = new Intent(mActivity, AddPathActivity.class);
                // Request code 1 is not checked in onActivityResult; any returned "path" extra is
                // added.
                startActivityForResult(startAddPathActivity,1);
            }
        } else if (R.id.save_btn == view.getId()) {
            // Only this button persists changes. Back and cancel finish with the edited lists
            // discarded.
            save();
            mActivity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(TAG,"### onItemClick id " + id + " position " + position + " ###");

        try {
            // don't allow to uncheck the current save folder
            if (currentSavePath.equals(entries.get(position))) {
                Toast.makeText(mActivity, R.string.err_uncheck_folder_in_use, Toast.LENGTH_LONG).show();
            } else {
                ((CheckBox) view.findViewById(R.id.check)).setChecked(!((CheckBox) view.findViewById(R.id.check)).isChecked());
                // The flag is flipped together with the row's checkbox so save() reads the same
                // state the user sees. The checkbox itself is not clickable, so this handler is
                // what toggles it.
                entryChecked.set(position,!entryChecked.get(position));
            }
        } catch (Exception e) {
            Log.e(TAG,"## onItemClick Exception: " + e.getMessage() + "##",e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A null Intent, as when the add screen returns without data, adds nothing; resultCode is
        // not consulted.
        if(data == null) {
            return;
        }

        String path = data.getStringExtra("path");

        Log.d(TAG,"### onActivityResult path " + path + " ###");

        if (path != null) {
            addPath(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"### onDestroy ###");
    }

    public void addPath(String path) {
        Log.d(TAG,"### addPath ###");

        // Duplicate paths are ignored. A new folder starts unchecked, so it is not saved as
        // selected until the user checks it.
        if (!entries.contains(path)) {
            entries.add(path);
            entryChecked.add(false);
            adapter.notifyDataSetChanged();
        }
    }

    public void removePath(int position) {
        Log.d(TAG,"### removePath ###");

        // The position comes from the adapter row whose remove button was pressed.
        if (currentSavePath.equals(entries.get(position))) {
            Toast.makeText(mActivity, R.string.err_remove_folder_in_use, Toast.LENGTH_LONG).show();
        } else {
            // Removing at the same index from both lists keeps them aligned.
            entries.remove(position);
            entryChecked.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private void save() {
        Log.d(TAG,"### save ###");

        try {
            JSONArray selectedPreferences = new JSONArray();
            JSONArray preferences = new JSONArray();

            // Output keeps list order. Entries ["/a","/b"] with selections [false,true] give all =
            // ["/a","/b"] and selected = ["/b"], with "/" possibly written as "\/" by JSONArray.
            for (int i=0; i<adapter.entries.size(); i++) {

                if (adapter.selections.get(i))
                    // add selected paths
                    selectedPreferences.put(adapter.entries.get(i));

                // add all paths as preferences
                preferences.put(adapter.entries.get(i));
            }

            SharedPreferences customSharedPreference = mActivity.getSharedPreferences(
                    Constants.PREF_NAME, Activity.MODE_MULTI_PROCESS);

            SharedPreferences.Editor editor = customSharedPreference.edit();

            // save selected paths to shared preferences
            editor.putString(Constants.SETTING_IMAGE_SAVE_PATHS,selectedPreferences.toString());
            // save all paths to shared preferences
            editor.putString("preference_save_locations",preferences.toString());
            // commit() writes synchronously, so the values are stored before finish() runs.
            editor.commit();

        } catch (Exception e) {
            Log.e(TAG,"## onDialogClosed Exception: " + e.getMessage() + "##",e);
        }
    }

    private void prepareList() {
        Log.d(TAG,"### prepareList ###");

        try {
            // Both defaults sit under the public DCIM directory.
            String localStoragePrefix = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

            SharedPreferences customSharedPreference = mActivity.getSharedPreferences(
                    Constants.PREF_NAME, Activity.MODE_MULTI_PROCESS);

            // determine current save path
            currentSavePath = customSharedPreference.getString(Constants.SETTING_IMAGE_SAVE_PATH,
                    localStoragePrefix + "/PhoneCameraRemote");

            // define default preference (2)
            JSONArray preferencesDefault = new JSONArray();
            preferencesDefault.put(localStoragePrefix + "/PhoneCameraRemote");
            preferencesDefault.put(localStoragePrefix + "/Camera");

            // get selected paths from shared preferences
            String paths = customSharedPreference.getString(Constants.SETTING_IMAGE_SAVE_PATHS,preferencesDefault.toString());

            // get available paths from shared preferences
            String preferenceString = customSharedPreference.getString("preference_save_locations",preferencesDefault.toString());

            ArrayList<String> internalEntries = new ArrayList<>();
            ArrayList<Boolean> internalEntryChecked = new ArrayList<>();

            // Example: stored selection ["\/x\/Camera"] becomes ["/x/Camera"] after stripping. It
            // contains "/x/Camera" in quotes, so entry "/x/Camera" is checked.
            JSONArray preferences = new JSONArray(preferenceString);
            for (int i=0; i<preferences.length(); i++) {
                String path = preferences.getString(i);
                internalEntries.add(path);
                // A folder counts as checked when it is an entry of the stored JSON array: its text,
                // in quotes, occurs in the JSON string. Backslashes are stripped first because the
                // JSON text can write "/" as "\/".
                internalEntryChecked.add(paths.replaceAll("\\\\","").contains("\"" + path + "\""));
            }

            entries = internalEntries;
            entryChecked = internalEntryChecked;

        } catch (Exception e) {
            Log.e(TAG,"## onCreateDialogView Exception: " + e.getMessage() + "##",e);
        }
    }
}
