/*
 * Binds SavePathActivity's folder lists to list rows. Each row shows a folder's last path segment
 * over its parent path, with a checkbox for its selected flag. The folder under currentSavePath is
 * drawn in a distinct color. The public lists are the very objects the activity edits and later
 * saves, and the row's remove button calls back into the activity, which updates both lists and
 * refreshes this adapter.
 */
package com.priteno.cameraremotes2.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.activity.SavePathActivity;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class SavePathListAdapter extends ArrayAdapter<String> {

    public static final String TAG = "[PCR]SavePathListAdapter";

    private final Activity mContext;
    private SavePathActivity savePathActivity = null;

    /**
     * The same ArrayList objects the activity holds. Changes made there show up here after
     * notifyDataSetChanged, and save() reads them back through these fields.
     */
    public ArrayList<String> entries = null;
    public ArrayList<Boolean> selections = null;
    public String currentSavePath = null;

    public SavePathListAdapter(Activity context, ArrayList<String> entries, ArrayList<Boolean> selections, String currentSavePath, SavePathActivity savePathActivity) {
        super(context, R.layout.path_list_item, entries);
        this.mContext = context;
        this.savePathActivity = savePathActivity;
        this.entries = entries;
        this.selections = selections;
        this.currentSavePath = currentSavePath;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;

        // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (view == null) {
            // create new view
            LayoutInflater inflater = mContext.getLayoutInflater();
            view = inflater.inflate(R.layout.path_list_item, null, true);

            // create new holder instance
            viewHolder = new ViewHolder();

            // populate holder
            viewHolder.directory = view.findViewById(R.id.firstLine);
            viewHolder.path = view.findViewById(R.id.secondLine);
            viewHolder.checkBox = view.findViewById(R.id.check);
            viewHolder.deleteBtn = view.findViewById(R.id.remove);

            // set holder as view tag
            view.setTag(viewHolder);
        } else {
            // existing views can be reused - retrieve existing holder
            viewHolder = (ViewHolder) view.getTag();
        }

        try {
            // populate view with existing data
            viewHolder.directory.setText(entries.get(position).substring(entries.get(position).lastIndexOf("/")+1));
            viewHolder.directory.setTextColor(Color.parseColor("#000000"));
            // Black is reset first because recycled rows may still carry the highlight from
            // another folder.
            if (currentSavePath.equals(entries.get(position))) viewHolder.directory.setTextColor(Color.parseColor("#FF8C00"));

            viewHolder.path.setText(entries.get(position).substring(0,entries.get(position).lastIndexOf("/")));

            viewHolder.checkBox.setChecked(selections.get(position));

            // The checkbox ignores touches, so a tap reaches the list's item click handler in the
            // activity, which toggles both the box and the stored flag.
            viewHolder.checkBox.setClickable(false);
        } catch (Exception e) {
            Log.e(TAG,"## getView position " + position + " length " + getCount() + " Exception: " + e.getMessage() + "##",e);
        }

        // add remove button handler
        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"### onClick position " + position + " entry " + entries.get(position) + " selected " + selections.get(position) + " ###");
                savePathActivity.removePath(position);
            }
        });

        return view;
    }

    private static class ViewHolder {
        public TextView directory;
        public TextView path;
        public CheckBox checkBox;
        public TextView deleteBtn;
    }
}
