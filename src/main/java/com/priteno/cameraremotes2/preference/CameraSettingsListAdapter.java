/*
 * Renders CameraSettingsActivity.SettingWrapper items in a list. An item with a group name becomes
 * a one-line header showing that name, and any other item becomes a two-line row showing its
 * setting name over its value.
 */
package com.priteno.cameraremotes2.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.activity.CameraSettingsActivity;

import java.util.List;

public class CameraSettingsListAdapter extends ArrayAdapter<CameraSettingsActivity.SettingWrapper> {

    public static final String TAG = "[PCR]CameraSettingsListAdapter";

    private final Activity mContext;
    private List<CameraSettingsActivity.SettingWrapper> entries = null;

    /**
     * The list goes to the superclass too, so getCount and the rows read in getView come from the
     * same list.
     */
    public CameraSettingsListAdapter(Activity context, List<CameraSettingsActivity.SettingWrapper> entries) {
        super(context, R.layout.camera_settings_list_item_1line, entries);
        this.mContext = context;
        this.entries = entries;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        CameraSettingsActivity.SettingWrapper entry = entries.get(position);
        ViewHolder viewHolder = new ViewHolder();

        LayoutInflater inflater = mContext.getLayoutInflater();
        // A fresh row is inflated on every call and the passed-in view is not reused. The layout
        // is chosen per item by whether a group name is set.
        if (entry.getSettingGroupName() != null) {
            view = inflater.inflate(R.layout.camera_settings_list_item_1line, null, true);
        } else {
            view = inflater.inflate(R.layout.camera_settings_list_item_2line, null, true);
            viewHolder.secondLine = view.findViewById(R.id.secondLine);
        }

        viewHolder.firstLine = view.findViewById(R.id.firstLine);

        view.setTag(viewHolder);

        try {
            // secondLine is only looked up in the two-line branch, and the same group-name test
            // decides which fields are filled. Any exception is logged with the position and
            // count, and the row is returned as far as it was filled.
            if (entry.getSettingGroupName() != null) {
                viewHolder.firstLine.setText(entry.getSettingGroupName());
            } else {
                viewHolder.firstLine.setText(entry.getSettingName());
                viewHolder.secondLine.setText(entry.getSettingValue());
            }
        } catch (Exception e) {
            Log.e(TAG,"## getView - position " + position + " length " + getCount() + "##");
            Log.e(TAG,"## getView - Exception: " + e.getMessage() + "##",e);
        }

        return view;
    }

    private static class ViewHolder {
        public TextView firstLine;
        public TextView secondLine;
    }

}
