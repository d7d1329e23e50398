/*
 * A folder picker that lists only the subfolders of one current folder and returns a chosen
 * writable folder's absolute path to its caller. The user can tap a row to go down, use the up
 * button to go to the parent, or create a subfolder through a dialog. Every move goes through
 * refreshList, which sets currentFolder only after the folder's listing succeeds, so currentFolder
 * is the last folder that was shown. onCreate starts at PhoneCameraRemote inside the public DCIM
 * folder and falls back to DCIM itself. useFolder sends the path back under the extra "path" with
 * RESULT_OK.
 */
package com.priteno.cameraremotes2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.service.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddPathActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "[PCR]AddPathActivity";

    // --------------------

    // this activity
    public Activity mActivity = null;

    // the folder currently displayed
    private File currentFolder = null;

    // folder list
    private ListView list = null;

    // ############################################################################

    // create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "### onCreate ###");
        super.onCreate(savedInstanceState);
        
        // Used as the context for dialogs and toasts, and to finish the activity.
        mActivity = this;
        setContentView(R.layout.add_path);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.create_btn).setOnClickListener(this);
        findViewById(R.id.folder_up_btn).setOnClickListener(this);
        findViewById(R.id.select_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        list = findViewById(R.id.list);
        list.setOnItemClickListener(this);
        TextView emptyText = findViewById(android.R.id.empty);
        // The empty view is shown whenever the current folder has no subfolders, because files are
        // not listed.
        list.setEmptyView(emptyText);

        // refresh with initial path, the folder may not exist
        refreshList(getImageFolder("PhoneCameraRemote"));

        // currentFolder should be set by refreshList on success
        if (currentFolder == null) {
            Log.e(TAG, "## onCreate failed to read folder ##");

            // fallback, the main folder really should exist
            refreshList(getBaseFolder());

            // nothing we can do...
            if (currentFolder == null) {
                Log.e(TAG, "## onCreate can't even read DCIM?! ##");
            }
        }
    }

    // ############################################################################

    // click listener
    @Override
    public void onClick(View v) {
        Log.d(TAG, "### onClick ###");

        // BACK, CANCEL
        if (R.id.back_btn == v.getId() || R.id.cancel_btn == v.getId()) {
            mActivity.finish();

            // CREATE
        } else if (R.id.create_btn == v.getId()) {
            createFolder();

            // move up one level in the folder hierarchy
        } else if (R.id.folder_up_btn == v.getId() && currentFolder != null && currentFolder.getParentFile() != null) {
            // At the filesystem root getParentFile returns null, so the click does nothing;
            // refreshList also hides the button there.
            refreshList(currentFolder.getParentFile());

            // select a folder
        } else if (R.id.select_btn == v.getId()) {
            useFolder();
        }
    }

    // ------------------------------

    // list
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "### onItemClick: " + position + " ###");
        // Rows are FileWrapper objects because the adapter is built from a FileWrapper list; if
        // the tapped folder can't be listed, a toast is shown and the current folder stays.
        FileWrapper file = (FileWrapper) parent.getItemAtPosition(position);
        refreshList(file.getFile());
    }

    // ############################################################################

    // resume
    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so the starting folder is listed twice; if both
        // reads in onCreate failed, currentFolder is null and refreshList only logs.
        super.onResume();
        Log.d(TAG, "### onResume ###");

        // refresh this folder
        refreshList(currentFolder);
    }

    // cleanup
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "### onDestroy ###");
    }

    // ############################################################################

    // check if we can write to the current folder
    private boolean canWrite() {
        try {
            // A SecurityException from the permission check is caught below and counts as not
            // writable.
            if (currentFolder != null && currentFolder.canWrite()) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "## canWrite Exception " + ex.getMessage() + " ##", ex);
        }
        return false;
    }

    // create a new folder
    private void createFolder() {
        Log.d(TAG, "### createFolder ###");

        // folder is null
        if (currentFolder == null) {
            return;
        }

        // A read-only folder gets no dialog, only a toast.
        if (canWrite()) {
            final EditText editText = new EditText(mActivity);
            editText.setSingleLine();
            // The filter rejects the whole inserted chunk if any character is disallowed:
            // returning "" drops the input and returning null keeps it, so pasting "a:b" inserts
            // nothing, while "ab" goes in unchanged.
            editText.setFilters(new InputFilter[] { new InputFilter() {
                String disallowed = "|\\?*<\":>";

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (disallowed.indexOf(source.charAt(i)) != -1) {
                            return "";
                        }
                    }
                    return null;
                }
            } });

            new AlertDialog.Builder(mActivity).setTitle(R.string.enter_new_folder).setView(editText).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty name closes the dialog without creating anything.
                    if (editText.getText().length() == 0) {
                        return;
                    }
                    try {
                        // The name is joined to the current path, so typing Trips in DCIM gives
                        // DCIM/Trips.
                        String newFolder = currentFolder.getAbsolutePath() + File.separator + editText.getText().toString();
                        Log.d(TAG, "### newFolder create new folder: " + newFolder + " ###");

                        File folder = new File(newFolder);
                        // Any existing entry with that name, file or folder, is reported as
                        // existing; mkdirs below also creates any missing parents.
                        if (folder.exists()) {
                            Log.e(TAG, "### newFolder folder already exists ###");
                            Toast.makeText(mActivity, R.string.folder_exists, Toast.LENGTH_SHORT).show();

                        } else if (folder.mkdirs()) {
                            Log.d(TAG, "### newFolder created new folder ###");

                            // refresh the current folder to show the new one
                            refreshList(currentFolder);
                        } else {
                            Log.e(TAG, "## newFolder failed to create new folder ##");
                            Toast.makeText(mActivity, R.string.failed_create_folder, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "## newFolder trying to create new folder Exception: " + ex.getMessage() + " ##", ex);
                        ex.printStackTrace();
                        Toast.makeText(mActivity, R.string.failed_create_folder, Toast.LENGTH_SHORT).show();
                    }
                }
            }).setNegativeButton(android.R.string.cancel, null).create().show();
        } else {
            // Same read-only message as useFolder, because a folder the caller can't write into is
            // never offered.
            Toast.makeText(mActivity, R.string.cant_write_folder, Toast.LENGTH_SHORT).show();
        }
    }

    // use the current folder as path
    private boolean useFolder() {
        Log.d(TAG, "### useFolder ###");
        if (currentFolder == null) {
            return false;
        }
        try {
            // Only a writable folder is returned; otherwise the activity stays open so the user
            // can pick another.
            if (canWrite()) {
                Log.d(TAG, "### useFolder currentFolder " + currentFolder + " ###");

                // send path information to caller
                Intent intent = new Intent();
                intent.putExtra("path", currentFolder.getAbsolutePath());
                // The result must be set before finish so the caller receives it.
                setResult(RESULT_OK, intent);
                mActivity.finish();
                return true;
            } else {
                Toast.makeText(mActivity, R.string.cant_write_folder, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e(TAG, "## useFolder Exception: " + ex.getMessage() + " ##", ex);
        }
        return false;
    }

    // ############################################################################

    // refresh the list of folders
    private void refreshList(File folder) {
        Log.d(TAG, "### refreshList ###");

        // folder cannot be null
        if (folder == null) {
            Log.e(TAG, "## refreshList: null folder ##");
            return;
        }

        // read folder
        File[] entries = null;
        try {
            // listFiles returns null when the path is missing, is not a folder or can't be read,
            // so a missing starting folder ends up in the null branch below.
            entries = folder.listFiles();
        } catch (Exception ex) {
            Log.e(TAG, "## refreshList Exception: reading folder ##", ex);
        }

        // folder may not be readable
        if (entries == null) {
            Log.e(TAG, "## refreshList couldn't read folder ##");
            String text = getResources().getString(R.string.cant_access_folder) + ":\n" + folder.getAbsolutePath();
            Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // hide folder up if this is top most folder
        TextView folderUp = findViewById(R.id.folder_up_btn);
        // Only a root has no parent, so the up button is hidden exactly there.
        if (folder.getParentFile() == null) {
            folderUp.setVisibility(View.GONE);
        } else {
            folderUp.setVisibility(View.VISIBLE);
        }

        // new list
        List<FileWrapper> listEntries = new ArrayList<FileWrapper>();

        // iterate over contents and add folders to the list
        for (File entry : entries) {
            // Plain files are skipped; only directories become rows.
            if (entry.isDirectory()) {
                listEntries.add(new FileWrapper(entry));
            }
        }

        // sort
        Collections.sort(listEntries);

        // set new array adapter
        ArrayAdapter<FileWrapper> arrayAdapter = new ArrayAdapter<FileWrapper>(mActivity, R.layout.add_path_list_item, listEntries);
        // ArrayAdapter shows each row through FileWrapper.toString, that is the folder's own name.
        list.setAdapter(arrayAdapter);

        // new folder display name
        TextView pathText = findViewById(R.id.folder_path_text);
        // The path text and currentFolder are updated only after a successful listing, so the
        // header always matches the list.
        pathText.setText(Utils.getFormattedPath(folder.getAbsolutePath(), 2));

        // remember
        currentFolder = folder;
    }

    // ############################################################################
    // statics

    // get the captured image folder
    static File getImageFolder(String name) {
        // strip trailing slash
        if (name.length() > 0 && name.lastIndexOf('/') == name.length() - 1) {
            // Only one trailing slash is removed, e.g. "Photos/" becomes "Photos".
            name = name.substring(0, name.length() - 1);
        }
        // handle absolute path
        if (name.startsWith("/")) {
            // A leading slash means the name is used as a full path; anything else is resolved
            // under DCIM, e.g. "PhoneCameraRemote" becomes DCIM/PhoneCameraRemote.
            return new File(name);
        }
        // otherwise this is a folder in the main folder
        return new File(getBaseFolder(), name);
    }

    // get the base folder for all captured images
    static File getBaseFolder() {
        // The shared public DCIM folder on external storage, also used as the fallback start
        // folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    // ############################################################################
    // classes

    // wrapper class for file, this adds comparable
    private class FileWrapper implements Comparable<FileWrapper> {
        /**
         * Holds the folder that a list row stands for and gives rows their sort order.
         */
        private File file = null;

        FileWrapper(File file) {
            this.file = file;
        }

        // format for list display
        @Override
        public String toString() {
            // ArrayAdapter uses this as the row text.
            return file.getName();
        }

        // sort
        @SuppressLint("DefaultLocale")
        @Override
        public int compareTo(FileWrapper obj) {
            // Sorting ignores case, so "apple" comes before "Zoo"; names that differ only in case
            // compare equal and keep their listFiles order because Collections.sort is stable.
            return file.getName().toLowerCase().compareTo(obj.getFile().getName().toLowerCase());
        }

        // get file
        File getFile() {
            return this.file;
        }
    }
}
