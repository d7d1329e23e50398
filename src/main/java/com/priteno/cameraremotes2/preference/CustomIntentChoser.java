/*
 * Builds a share chooser Intent that offers only activities from an allowed list of packages. It
 * resolves activities for the prototype's action and MIME type and keeps those whose package is
 * allowed. It sorts them by label and clones the prototype once per match, pinned to that
 * activity. When nothing matches, it falls back to a chooser over the unmodified prototype.
 */
package com.priteno.cameraremotes2.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.priteno.cameraremotes2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CustomIntentChoser {

    public static final String TAG = "[PCR]CustomIntentChoser";

    private final Activity mContext;

    public CustomIntentChoser (Activity context) {
        this.mContext = context;
    }

    public Intent generateCustomChooserIntent(Intent prototype, String[] allowedChoices) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<>();
        Intent chooserIntent;

        // The query Intent carries only action and MIME type, so matching is not narrowed by the
        // prototype's extras or flags.
        Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(dummy, 0);
        List<String> allowedAppPackages = Arrays.asList(allowedChoices);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // keep only activities of the given packages
                if (resolveInfo.activityInfo == null || !allowedAppPackages.contains(resolveInfo.activityInfo.packageName))
                    continue;

                HashMap<String, String> info = new HashMap<>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(mContext.getPackageManager())));
                intentMetaInfo.add(info);
            }

            if (!intentMetaInfo.isEmpty()) {
                // sort by display name
                Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                        // String.compareTo is case-sensitive, so labels starting with upper case
                        // sort before lower-case ones.
                        return map.get("simpleName").compareTo(map2.get("simpleName"));
                    }
                });

                // create the custom intent list
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // The clone keeps the prototype's extras, flags and type. setClassName then
                    // pins each copy to one activity.
                    Intent targetedShareIntent = (Intent) prototype.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                    targetedShareIntents.add(targetedShareIntent);
                }

                // The last sorted Intent becomes the chooser's main target and the rest go in as
                // initial intents. For labels A, B, C, C is the target and A, B are passed as
                // extras. A single match leaves an empty extras array.
                chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), mContext.getString(R.string.support_via));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
                return chooserIntent;
            }
        }

        // Reached when no activity resolves or none belongs to an allowed package.
        return Intent.createChooser(prototype, mContext.getString(R.string.support_via));
    }

}
