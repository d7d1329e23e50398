/*
 * ScreensTest drives the app's settings screens in Robolectric. It covers the preferences launcher
 * and its entries, the save-location list and its folder picker, the camera settings list, the
 * quick reference, and the support mail flow with and without storage permission. Each test builds
 * an activity with Robolectric.buildActivity(...).setup(), clicks views or preference listeners
 * directly, and checks what follows: started intents, toasts, dialogs, list rows, or values
 * written to the shared preferences file. setUp creates DCIM/PhoneCameraRemote because the folder
 * picker opens there and the save-location list refers to it.
 */
package com.priteno.cameraremotes2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.cameraremotes2.activity.AddPathActivity;
import com.priteno.cameraremotes2.activity.CameraSettingsActivity;
import com.priteno.cameraremotes2.activity.PermissionHelperActivity;
import com.priteno.cameraremotes2.activity.PreferencesActivity;
import com.priteno.cameraremotes2.activity.QuickReferenceActivity;
import com.priteno.cameraremotes2.activity.SavePathActivity;
import com.priteno.cameraremotes2.service.Utils;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The public DCIM directory; folder paths in the assertions are built on it.
     */
    private File dcim;

    @Before
    public void setUp() {
        dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        new File(dcim, "PhoneCameraRemote").mkdirs();
    }

    private SharedPreferences preferences() {
        // This is the preferences file the screens read and write; tests seed it before building
        // an activity and read it back after save.
        return Host.app().getSharedPreferences("com.priteno.cameraremote", Context.MODE_PRIVATE);
    }

    /** The launcher activity, and the intent that clicking one of its entries starts. */
    private Intent clickEntry(String key) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
        Preference preference = fragment.findPreference(key);
        // The click listener is invoked directly rather than through a view, so the entry must
        // have a listener set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Lets any work the listener posted run before the started intent is read;
        // getNextStartedActivity returns null if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Class<?> resolvedActivity(Intent intent) throws Exception {
        // Intents may be implicit, so the class is taken from what the package manager resolves
        // among default-category activities.
        return Class.forName(Host.app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    public void settingsScreenEntriesOpenTheirScreens() throws Exception {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());

        assertEquals(SavePathActivity.class, resolvedActivity(clickEntry("preference_save_locations")));
        assertEquals(CameraSettingsActivity.class, resolvedActivity(clickEntry("preference_camera_settings")));
        assertEquals(QuickReferenceActivity.class, resolvedActivity(clickEntry("preference_quick_reference")));

        // The back button finishes the launcher activity.
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deprecatedEntryOpensAppDetails() {
        Intent intent = clickEntry("preference_deprecated");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names the app's own package, com.priteno.cameraremotes2.
        assertEquals(Uri.parse("package:com.priteno.cameraremotes2"), intent.getData());
    }

    @Test
    public void saveLocationsCheckRemoveRefuseAddAndSave() throws Exception {
        // Seeds the in-use path (the singular key); the list then shows it as row 0, with one
        // other folder as row 1.
        preferences().edit().putString("SETTING_IMAGE_SAVE_PATH", dcim + "/PhoneCameraRemote").commit();
        SavePathActivity activity = Robolectric.buildActivity(SavePathActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());

        shadowOf(list).performItemClick(0);
        // The in-use folder can't be unchecked, and the next assertion shows it can't be removed
        // either.
        assertEquals(Host.app().getString(R.string.err_uncheck_folder_in_use), ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(1);
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        assertEquals(Host.app().getString(R.string.err_remove_folder_in_use), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.add_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddPathActivity.class.getName(), picker.getComponent().getClassName());
        // Feeds the picker's RESULT_OK with a "path" extra back to the list, as AddPathActivity
        // would return it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", dcim + "/Trips"));
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        // Traced from the saved values: rows after the add are the in-use folder, the other folder
        // and Trips. Removing row 1 drops the other folder, and Trips stays unchecked.
        list.getChildAt(1).findViewById(R.id.remove).performClick();
        assertEquals(2, list.getCount());

        activity.findViewById(R.id.save_btn).performClick();
        // The checked folders go under SETTING_IMAGE_SAVE_PATHS and every listed folder goes under
        // preference_save_locations, both as JSON array strings.
        assertEquals(new JSONArray().put(dcim + "/PhoneCameraRemote").toString(), preferences().getString("SETTING_IMAGE_SAVE_PATHS", null));
        assertEquals(new JSONArray().put(dcim + "/PhoneCameraRemote").put(dcim + "/Trips").toString(), preferences().getString("preference_save_locations", null));

        // a folder whose path is the start of a checked folder's path stays unchecked
        String trip2 = new JSONArray().put(dcim + "/Trip2").toString();
        preferences().edit().putString("preference_save_locations", new JSONArray().put(dcim + "/Trip").put(dcim + "/Trip2").toString())
                .putString("SETTING_IMAGE_SAVE_PATHS", trip2).commit();
        activity = Robolectric.buildActivity(SavePathActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.check)).isChecked());
        // Saving without changes writes back the same checked list, still only Trip2.
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(trip2, preferences().getString("SETTING_IMAGE_SAVE_PATHS", null));
    }

    @Test
    public void saveLocationsRefuseAnEleventhAndCancelWritesNothing() {
        // Ten folders fill the list to the limit, so adding an eleventh is refused with
        // err_max_paths_reached and no picker starts.
        JSONArray ten = new JSONArray();
        for (int i = 0; i < 10; i++) {
            ten.put(dcim + "/Folder" + i);
        }
        preferences().edit().putString("preference_save_locations", ten.toString()).commit();
        SavePathActivity activity = Robolectric.buildActivity(SavePathActivity.class).setup().get();

        activity.findViewById(R.id.add_btn).performClick();
        assertEquals(Host.app().getString(R.string.err_max_paths_reached), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cancel finishes the screen without writing SETTING_IMAGE_SAVE_PATHS at all.
        activity.findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(preferences().contains("SETTING_IMAGE_SAVE_PATHS"));
    }

    /**
     * Opens the create dialog, types the name into its view (an EditText), confirms, and idles the
     * looper so the list refreshes.
     */
    private void createFolder(AddPathActivity activity, String name) {
        activity.findViewById(R.id.create_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderPickerBrowsesCreatesAndSelects() {
        AddPathActivity activity = Robolectric.buildActivity(AddPathActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        TextView path = activity.findViewById(R.id.folder_path_text);
        // The header shows only the last two path segments after ".../", as DCIM/PhoneCameraRemote
        // here and PhoneCameraRemote/Trips after entering Trips.
        assertEquals(".../DCIM/PhoneCameraRemote", path.getText().toString());

        // An empty name creates nothing, so the still-empty folder lists no rows.
        createFolder(activity, "");
        assertEquals(0, list.getCount());
        createFolder(activity, "Trips");
        assertEquals(1, list.getCount());
        // A second folder with an existing name is refused with the folder_exists toast.
        createFolder(activity, "Trips");
        assertEquals(Host.app().getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast());

        // Clicking a row enters that folder; two ups then go from Trips back to DCIM.
        shadowOf(list).performItemClick(0);
        assertEquals(".../PhoneCameraRemote/Trips", path.getText().toString());
        activity.findViewById(R.id.folder_up_btn).performClick();
        activity.findViewById(R.id.folder_up_btn).performClick();
        assertTrue(path.getText().toString().endsWith("/DCIM"));

        shadowOf(list).populateItems();
        // In DCIM, row 0 enters PhoneCameraRemote, and select returns the folder currently shown
        // as the "path" extra.
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.select_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dcim + "/PhoneCameraRemote", shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void folderPickerStartsInDcimWithoutItsFolder() {
        // The folder is empty here, so delete removes it and the picker falls back to DCIM itself.
        new File(dcim, "PhoneCameraRemote").delete();
        AddPathActivity activity = Robolectric.buildActivity(AddPathActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.folder_path_text)).getText().toString().endsWith("/DCIM"));
    }

    @Test
    public void cameraSettingsListShowsStoredValues() {
        preferences().edit().putString("SETTING_RESOLUTION_PICTURE1", "800x600").putString("SETTING_BITRATE", "5000000").commit();
        CameraSettingsActivity activity = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // The list has 24 rows. Row 14 shows the SETTING_RESOLUTION_PICTURE1 value, row 23 shows
        // SETTING_BITRATE, and row 18 carries the "General" heading.
        assertEquals(24, list.getCount());
        // getView with a null convertView inflates a fresh row for that position.
        TextView row = list.getAdapter().getView(14, null, list).findViewById(R.id.secondLine);
        assertEquals("800x600", row.getText().toString());
        TextView bitrate = list.getAdapter().getView(23, null, list).findViewById(R.id.secondLine);
        assertEquals("5000000", bitrate.getText().toString());
        assertEquals("General", ((TextView) list.getAdapter().getView(18, null, list).findViewById(R.id.firstLine)).getText().toString());
    }

    @Test
    public void quickReferenceShowsItsLayout() {
        QuickReferenceActivity activity = Robolectric.buildActivity(QuickReferenceActivity.class).setup().get();
        assertEquals(Host.app().getString(R.string.quick_reference_text), ((TextView) activity.findViewById(R.id.quick_reference_text)).getText().toString());
    }

    /** The email apps the support chooser is limited to, and another one it leaves out. */
    private void installMailApps() throws Exception {
        // Both packages get a .Send activity for ACTION_SEND text/plain in the DEFAULT category,
        // so both match a plain-text send query.
        for (String packageName : new String[] {"com.google.android.gm", "com.example.notes"}) {
            ComponentName component = new ComponentName(packageName, packageName + ".Send");
            shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void supportWithStorageMakesLogFileAndOpensMailChooser() throws Exception {
        ShadowBuild.setModel("Galaxy S10");
        // With WRITE_EXTERNAL_STORAGE granted, the support click goes straight to the chooser
        // without the permission helper.
        shadowOf(Host.app()).grantPermissions(Host.PERMISSIONS);
        installMailApps();
        Intent chooser = clickEntry("preference_support");

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The email intent is bound to the first mail package, and the chooser adds no initial
        // intents, so the second package is left out.
        assertEquals("com.google.android.gm", email.getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertArrayEquals(new String[] {Host.app().getString(R.string.supportEmail)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The support click writes exactly one log file, named PCRR_v1.0_ followed by any text and
        // .log, and the file is not empty.
        File[] logs = Utils.getLogDir().listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("PCRR_v1.0_.*\\.log"));
        // The log is attached as a FileProvider URI under the app's provider authority, not as a
        // raw file path.
        Uri logUri = FileProvider.getUriForFile(Host.app(), "com.priteno.cameraremotes2.activity.provider", logs[0]);
        assertEquals(logUri, email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(logs[0].length() > 0);
    }

    @Test
    public void supportWithoutStorageAsksThenMailsWithoutLog() throws Exception {
        installMailApps();
        Intent helper = clickEntry("preference_support");
        // With no permission granted in this test, the support click starts
        // PermissionHelperActivity instead of the chooser.
        assertEquals(PermissionHelperActivity.class.getName(), helper.getComponent().getClassName());

        // Built with the intent the click produced, so the activity sees whatever that intent
        // carries.
        PermissionHelperActivity activity = Robolectric.buildActivity(PermissionHelperActivity.class, helper).setup().get();
        // The helper asks for WRITE_EXTERNAL_STORAGE, which is PERMISSIONS[2].
        assertEquals(Host.PERMISSIONS[2], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial makes the helper finish and start the mail chooser from the application
        // context. The mail text notes the missing write permission and no log is attached.
        activity.onRequestPermissionsResult(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE,
                new String[] {Host.PERMISSIONS[2]}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Write permission is not granted!"));
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        // the request dialog is dismissed: no answer is no grant
        activity = Robolectric.buildActivity(PermissionHelperActivity.class, clickEntry("preference_support")).setup().get();
        // Empty permission and result arrays, as delivered when the request dialog is dismissed,
        // lead to the same mail without a log.
        activity.onRequestPermissionsResult(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        email = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Write permission is not granted!"));
    }
}
