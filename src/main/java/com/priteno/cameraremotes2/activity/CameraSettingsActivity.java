/*
 * Shows the stored camera settings as a read-only list grouped under Camera 0, Camera 1 and
 * General. prepareList reads each value from the shared preferences named by Constants.PREF_NAME
 * and builds a flat list of SettingWrapper rows in display order. It passes the list to
 * CameraSettingsListAdapter for the ListView. A header row carries only a group name, and a
 * setting row carries only a name and a value. Nothing is written back; the back button just
 * closes the screen.
 */
package com.priteno.cameraremotes2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.preference.CameraSettingsListAdapter;
import com.priteno.cameraremotes2.service.CameraWrap;
import com.priteno.cameraremotes2.service.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * List all settings the app knows
 */
public class CameraSettingsActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "[PCR]CameraSettingsActivity";

	// --------------------

	// this activity
	public Activity mActivity = null;

	// settings list
	private ListView list = null;

	/**
	 * Setting wrapper used in settings list
	 */
	public class SettingWrapper
	{
		/**
		 * Set only on header rows; null on setting rows, which lets a header be told apart from a
		 * setting.
		 */
		private String settingGroupName = null;
		private String settingName = null;
		/**
		 * May be null when a preference is unset and its default is null, as for focus and
		 * resolution.
		 */
		private String settingValue = null;

		/**
		 * Init
		 *
		 * @param groupName setting group name
		 * @param name  setting name
		 * @param value setting value
		 */
		SettingWrapper(String groupName, String name, String value)
		{
			// Callers pass either a group name alone or a name and value alone, never all three.
			this.settingGroupName = groupName;
			this.settingName = name;
			this.settingValue = value;
		}

		public String getSettingGroupName()
		{
			return this.settingGroupName;
		}


		public String getSettingName()
		{
			return this.settingName;
		}

		public String getSettingValue()
		{
			return this.settingValue;
		}
	}

	// ############################################################################

	/**
	 * Create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "### onCreate ###");
		super.onCreate(savedInstanceState);

		mActivity = this;
		setContentView(R.layout.camera_settings_list);

		findViewById(R.id.back_btn).setOnClickListener(this);

		// The list must be found before prepareList, which sets its adapter.
		list = findViewById(R.id.list);
		prepareList();
	}

	// ############################################################################

	// click listener
	@Override
	public void onClick(View v)
	{
		Log.d(TAG, "### onClick ###");

		// BACK
		if (R.id.back_btn == v.getId())
		{
			// Closes the screen; there is nothing to save, since the list is read-only.
			mActivity.finish();

		}
	}

	// ############################################################################

	// cleanup
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "### onDestroy ###");
	}

	// ############################################################################

	// refresh the list of settings
	private void prepareList()
	{
		// settings list
		List<SettingWrapper> listEntries = new ArrayList<SettingWrapper>();
		
		// Values are read once here in onCreate; there is no onResume refresh, so changes made
		// while this screen is open are not shown.
		SharedPreferences shPref = mActivity.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
		

		// Camera 0 SETTINGS
		listEntries.add(new SettingWrapper("Camera 0", null, null));
		// The trailing 0 in each key selects camera 0; unset flash, scene and effect values show
		// these defaults instead.
		String flash_mode_picture_0 = shPref.getString("SETTING_FLASH_MODE_PICTURE0", CameraWrap.Parameters.FLASH_MODE_OFF);
		String flash_mode_video_0 = shPref.getString("SETTING_FLASH_MODE_VIDEO0", CameraWrap.Parameters.FLASH_MODE_OFF);
		// Focus and resolution default to null, so their rows may carry no value.
		String focus_mode_picture_0 = shPref.getString("SETTING_FOCUS_MODE_PICTURE0", null);
		String focus_mode_video_0 = shPref.getString("SETTING_FOCUS_MODE_VIDEO0", null);
		String resolution_picture_0 = shPref.getString("SETTING_RESOLUTION_PICTURE0", null);
		String resolution_video_0 = shPref.getString("SETTING_RESOLUTION_VIDEO0", null);
		String scene_mode_0 = shPref.getString("SETTING_SCENE_MODE0", CameraWrap.Parameters.SCENE_MODE_AUTO);
		String color_modes_0 = shPref.getString("SETTING_COLOR_EFFECT0", CameraWrap.Parameters.EFFECT_NONE);

		listEntries.add(new SettingWrapper(null, "Picture Flash", flash_mode_picture_0));
		listEntries.add(new SettingWrapper(null, "Video Flash", flash_mode_video_0));
		listEntries.add(new SettingWrapper(null, "Picture Focus", focus_mode_picture_0));
		listEntries.add(new SettingWrapper(null, "Video Focus", focus_mode_video_0));
		listEntries.add(new SettingWrapper(null, "Picture Resolution", resolution_picture_0));
		listEntries.add(new SettingWrapper(null, "Video Resolution", resolution_video_0));
		listEntries.add(new SettingWrapper(null, "Scene Mode", scene_mode_0));
		listEntries.add(new SettingWrapper(null, "Color Effect", color_modes_0));

		// Camera 1 SETTINGS
		listEntries.add(new SettingWrapper("Camera 1", null, null));
		// Same keys as camera 0 with the suffix 1, read with the same defaults.
		String flash_mode_picture_1 = shPref.getString("SETTING_FLASH_MODE_PICTURE1", CameraWrap.Parameters.FLASH_MODE_OFF);
		String flash_mode_video_1 = shPref.getString("SETTING_FLASH_MODE_VIDEO1", CameraWrap.Parameters.FLASH_MODE_OFF);
		String focus_mode_picture_1 = shPref.getString("SETTING_FOCUS_MODE_PICTURE1", null);
		String focus_mode_video_1 = shPref.getString("SETTING_FOCUS_MODE_VIDEO1", null);
		String resolution_picture_1 = shPref.getString("SETTING_RESOLUTION_PICTURE1", null);
		String resolution_video_1 = shPref.getString("SETTING_RESOLUTION_VIDEO1", null);
		String scene_mode_1 = shPref.getString("SETTING_SCENE_MODE1", CameraWrap.Parameters.SCENE_MODE_AUTO);
		String color_modes_1 = shPref.getString("SETTING_COLOR_EFFECT1", CameraWrap.Parameters.EFFECT_NONE);

		listEntries.add(new SettingWrapper(null, "Picture Flash", flash_mode_picture_1));
		listEntries.add(new SettingWrapper(null, "Video Flash", flash_mode_video_1));
		listEntries.add(new SettingWrapper(null, "Picture Focus", focus_mode_picture_1));
		listEntries.add(new SettingWrapper(null, "Video Focus", focus_mode_video_1));
		listEntries.add(new SettingWrapper(null, "Picture Resolution", resolution_picture_1));
		listEntries.add(new SettingWrapper(null, "Video Resolution", resolution_video_1));
		listEntries.add(new SettingWrapper(null, "Scene Mode", scene_mode_1));
		listEntries.add(new SettingWrapper(null, "Color Effect", color_modes_1));


		//General SETTINGS
		listEntries.add(new SettingWrapper("General", null, null));
		// General options use keys from Constants, one value for both cameras rather than one per
		// camera.
		String shutter_sound_mode = shPref.getString(Constants.SETTING_SHUTTER_SOUND_MODE, CameraWrap.Parameters.SHUTTER_SOUND_OFF);
		String guidelines_mode = shPref.getString(Constants.SETTING_GUIDELINES_MODE, CameraWrap.Parameters.GUIDELINES_OFF);
		String auto_rotate_preview = shPref.getString(Constants.SETTING_AUTO_ROTATE_PREVIEW, CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON);
		String video_preview_mode = shPref.getString(Constants.SETTING_VIDEO_PREVIEW_MODE, CameraWrap.Parameters.VIDEO_PREVIEW_ON);
		// The bitrate is stored and shown as a string, with this default when unset, and is not
		// formatted.
		String bitrate = shPref.getString(Constants.SETTING_BITRATE, "17000000");

		listEntries.add(new SettingWrapper(null, "Shutter Sound", shutter_sound_mode));	
		listEntries.add(new SettingWrapper(null, "Guidelines", guidelines_mode));
		listEntries.add(new SettingWrapper(null, "Auto Rotate", auto_rotate_preview));
		listEntries.add(new SettingWrapper(null, "Video Preview", video_preview_mode));
		listEntries.add(new SettingWrapper(null, "Bitrate", bitrate));
		
		

		// set setting array adapter
		CameraSettingsListAdapter adapter = new CameraSettingsListAdapter(mActivity, listEntries);
		// The adapter gets the rows in the order they were added, headers included, so that order
		// is the order on screen.
		list.setAdapter(adapter);
	}
}
