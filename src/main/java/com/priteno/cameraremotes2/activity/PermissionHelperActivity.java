/*
 * Checks and requests three kinds of access: runtime permissions (camera, audio, storage), drawing
 * over other apps, and notification policy access. The class works in two roles. As a helper
 * object built by init(), its check methods report access already granted through the callback.
 * Otherwise they post a notification when there is no callback, or start this class as an activity
 * carrying a ResultReceiver. As an activity, it reads REQUEST_PERMISSION_CODE, asks the system,
 * sends the outcome back through the receiver and finishes. Per-group PermissionTracking objects
 * record asked and granted, and permissionResultCallback uses them to report each group alone or
 * to hold the callback until every group is asked.
 */
package com.priteno.cameraremotes2.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.service.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PermissionHelperActivity extends AppCompatActivity {

    private static final String TAG = "[PCR]PermissionHelperActivity";
    public static final String REQUEST_PERMISSION_ACTION = "android.intent.action.REQUEST_PERMISSIONS";
    /**
     * Key for both the Intent extra and the result Bundle entry that names which request the
     * activity makes; onCreate switches on it, and an absent extra reads as 0, which matches no
     * case.
     */
    public static final String REQUEST_PERMISSION_CODE = "REQUEST_PERMISSION_CODE";
    /**
     * These codes select the branch in onCreate, are passed to requestPermissions and
     * startActivityForResult, and serve as PendingIntent request codes so each notification gets a
     * distinct PendingIntent.
     */
    public static final int MANIFEST_PERMISSION_REQUEST_CODE = 101;
    public static final int OVERLAY_PERMISSION_REQUEST_CODE = 102;
    public static final int NOTIFICATION_POLICY_ACCESS_REQUEST_CODE = 103;
    /**
     * The default group that checkPermissions checks in one pass.
     */
    private final String[] MANIFEST_PERMISSIONS = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Set only in the activity role, from the "resultReceiver" extra; it stays null when the
     * activity is opened from a notification, so results are then not sent anywhere but the
     * activity still finishes.
     */
    private ResultReceiver mResultReceiver = null;

    /**
     * The caller's context in the helper role and the activity itself in the activity role;
     * permission checks, system services and startActivity all go through it.
     */
    private Context mContext = null;
    /**
     * When null, check methods post a notification instead of launching this activity, and results
     * are never reported.
     */
    private PermissionResultCallback mPermissionResultCallback = null;
    /**
     * True only for the instance the system creates through onCreate; instances from init() leave
     * it false.
     */
    private boolean asActivity = false;
    /**
     * A random id per instance, logged so that helper and activity instances can be told apart in
     * the log.
     */
    private String instanceUUID = null;

    /**
     * False means each group's result is reported as soon as it arrives; checkPermissions sets it
     * true so permissionResultCallback waits until all three trackers are marked asked.
     */
    private boolean waitOtherPermissions = false;

    /**
     * Each tracker starts with asked and granted both false, and only permissionResultCallback
     * changes them. The receivers' anonymous classes capture this helper instance, so later
     * results update these same trackers.
     */
    private PermissionTracking manifestPermissionsTracking = new PermissionTracking("MANIFEST_PERMISSIONS");
    private PermissionTracking overlayPermissionTracking = new PermissionTracking("OVERLAY_PERMISSION");
    private PermissionTracking notificationPolicyAccessTracking = new PermissionTracking("NOTIFICATION_POLICY_ACCESS");

    public interface PermissionResultCallback
    {
        void onPermissionResult(boolean isPermitted);
    }

    /**
     * The system needs a public no-argument constructor to create the activity from an Intent;
     * fields keep their defaults until onCreate fills them.
     */
    public PermissionHelperActivity() {
    }

    /**
     * Reached only through init(); such an instance is never attached by the system, so its work
     * goes through the given context rather than its own activity context.
     */
    private PermissionHelperActivity(Context context, PermissionResultCallback callback) {
        Log.d(TAG,"### constructor ###");
        mContext = context;
        mPermissionResultCallback = callback;
        instanceUUID = UUID.randomUUID().toString();
    }

    /**
     * Without a callback, any missing access leads to a notification rather than a request screen.
     */
    public static PermissionHelperActivity init(Context context) {
        return init(context, null);
    }

    public static PermissionHelperActivity init(Context context, PermissionResultCallback callback) {
        Log.d(TAG,"### init ###");
        return new PermissionHelperActivity(context, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"### onCreate ###");
        super.onCreate(savedInstanceState);
        mContext = this;
        asActivity = true;

        // Read before the dispatch below so the result handlers have a receiver to send through.
        mResultReceiver = getIntent().getParcelableExtra("resultReceiver");

        instanceUUID = UUID.randomUUID().toString();
        Log.d(TAG,"### instanceUUID " + instanceUUID);
        // With an unknown or missing code, the default branch makes no request and the activity
        // does not finish itself.
        int requestCode = getIntent().getIntExtra(REQUEST_PERMISSION_CODE, 0);
        switch (requestCode) {
            case MANIFEST_PERMISSION_REQUEST_CODE:
                requestManifestPermissions(getIntent().getStringArrayExtra("permissions"));
                break;
            case OVERLAY_PERMISSION_REQUEST_CODE:
                requestOverlayPermission();
                break;
            case NOTIFICATION_POLICY_ACCESS_REQUEST_CODE:
                requestNotificationPolicyAccess();
                break;
            default:
                break;
        }
    }


    /**
     * Every permission is checked with no early exit, so each missing one is logged; for example,
     * CAMERA granted and RECORD_AUDIO denied gives false. Below API 23 the loop is skipped and
     * true is returned with no callback. The return value is the state at call time, not the
     * outcome of any request this starts.
     */
    public boolean checkManifestPermissions(String[] permissions) {
        Log.d(TAG,"### checkManifestPermissions ###");
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions)
                if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"### checkManifestPermissions - " + permission + " not granted ###");
                    granted = false;
                }
            // When all are granted, the tracker is marked and the callback may fire before this
            // method returns.
            if (granted) {
                permissionResultCallback(manifestPermissionsTracking,true);
            } else {
                // The notification path leaves the tracker unasked, because no result comes back
                // from that route.
                if (mPermissionResultCallback == null) {
                    showManifestPermissionsNotification(permissions);
                } else {
                    Intent intent = new Intent(mContext, PermissionHelperActivity.class);
                    intent.putExtra(REQUEST_PERMISSION_CODE, MANIFEST_PERMISSION_REQUEST_CODE);
                    intent.putExtra("permissions", permissions);
                    // new Handler() binds to the calling thread's Looper, so onReceiveResult runs
                    // on that thread, which must have a Looper.
                    intent.putExtra("resultReceiver", new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            Log.d(TAG,"### onReceiveResult - instanceUUID " + instanceUUID + " ###");
                            // Any single denial makes the result false. A missing or empty array,
                            // as from a dismissed dialog, answers nothing and counts as denied.
                            List<Integer> grantResults = toIntegerList(resultData.getIntArray("permissionsGrantResults"));
                            permissionResultCallback(manifestPermissionsTracking, !grantResults.isEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED));
                        }
                    });
                    // Opens the activity as a separate document task rather than on top of the
                    // caller's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    mContext.startActivity(intent);
                }
            }
        }
        return granted;
    }

    /**
     * Same three-way outcome as checkManifestPermissions, but with one Settings.canDrawOverlays
     * test.
     */
    public boolean checkOverlayPermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(mContext)) {
                Log.d(TAG,"### checkOverlayPermission - android.settings.action.MANAGE_OVERLAY_PERMISSION not granted ###");
                granted = false;
            }

            if (granted) {
                permissionResultCallback(overlayPermissionTracking,true);
            } else {
                if (mPermissionResultCallback == null) {
                    showOverlayPermissionNotification();
                } else {
                    Intent intent = new Intent(mContext, PermissionHelperActivity.class);
                    intent.putExtra(REQUEST_PERMISSION_CODE, OVERLAY_PERMISSION_REQUEST_CODE);
                    intent.putExtra("resultReceiver", new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            Log.d(TAG,"### onReceiveResult - instanceUUID " + instanceUUID + " ###");
                            // A missing "granted" key reads as false, so an absent answer counts
                            // as denied.
                            permissionResultCallback(overlayPermissionTracking, resultData.getBoolean("granted"));
                        }
                    });
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    mContext.startActivity(intent);
                }
            }
        }
        return granted;
    }

    /**
     * Only logs when access is missing. granted is never set false here, so this returns true on
     * every path, and this method never updates its tracker, posts a notification or starts the
     * activity.
     */
    public boolean checkNotificationPolicyAccess() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    Log.d(TAG,"### checkNotificationPolicyAccess - NotificationPolicyAccess not granted ###");
                }
            }
        }
        return granted;
    }

    /**
     * Sets waitOtherPermissions first, so results reported synchronously inside the checks are
     * held back. Each check call sits left of &&, so it still runs after an earlier failure; for
     * example, a manifest result of false still lets the overlay check run.
     */
    public boolean checkPermissions() {
        Log.i(TAG,"### checkPermissions ###");
        boolean granted = true;
        waitOtherPermissions = true;
        granted = checkManifestPermissions(MANIFEST_PERMISSIONS) && granted;
        granted = checkOverlayPermission() && granted;
        granted = checkNotificationPolicyAccess() && granted;
        return granted;
    }

    /**
     * Marks the tracker asked with the given state. It then reports either this group alone, or
     * the AND of all three groups once every tracker is asked. For example, manifest true, overlay
     * false and notification true gives false. A tracker asked twice keeps only its latest state.
     */
    private void permissionResultCallback(PermissionTracking permissionResult, boolean state) {
        permissionResult.setAsked(true);
        permissionResult.setGranted(state);

        Log.d(TAG,"### permissionResultCallback - permissionsTracking " + permissionResult.getName());
        Log.d(TAG,"### permissionResultCallback - instanceUUID " + instanceUUID);

        if (!waitOtherPermissions) {
            if (mPermissionResultCallback != null)
                mPermissionResultCallback.onPermissionResult(permissionResult.isGranted());
        } else if (manifestPermissionsTracking.isAsked() && overlayPermissionTracking.isAsked() && notificationPolicyAccessTracking.isAsked()) {
            if (mPermissionResultCallback != null) {
                boolean granted = true;

                // Check no granted status when all the permissions was asked
                if (manifestPermissionsTracking.isGranted() == false)
                    granted = false;
                if (overlayPermissionTracking.isGranted() == false)
                    granted = false;
                if (notificationPolicyAccessTracking.isGranted() == false)
                    granted = false;

                mPermissionResultCallback.onPermissionResult(granted);
            }
        }
    }

    /**
     * The system dialog's answer arrives in onRequestPermissionsResult under request code 101.
     */
    private void requestManifestPermissions(String[] permissions) {
        Log.d(TAG,"### requestManifestPermissions ###");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, MANIFEST_PERMISSION_REQUEST_CODE);     // Only used for Activity (API >= 23)
        }
    }

    /**
     * Opens the system overlay settings page for this package; onActivityResult reads the outcome
     * by checking canDrawOverlays again, not from resultCode.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The settings page opened here is not scoped to this package; no data URI is set.
     */
    private void requestNotificationPolicyAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            startActivityForResult(intent, NOTIFICATION_POLICY_ACCESS_REQUEST_CODE);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG,"### onRequestPermissionsResult - permissions " + Arrays.toString(permissions) + " grantResults " + Arrays.toString(grantResults) + " ###");
        // Indexes grantResults with permissions' length, so it assumes both arrays are the same
        // length.
        for (int i = 0; i < permissions.length; i++) {
            String grantStatus = "";
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                grantStatus = "granted";
            else
                grantStatus = "not granted";
            Log.d(TAG,"### onRequestPermissionsResult - permission " + permissions[i] + " " + grantStatus + " ###");
        }

        // Forwards the raw arrays under the keys the helper's receiver reads, with the request
        // code alongside.
        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("permissions", permissions);
            bundle.putIntArray("permissionsGrantResults", grantResults);
            bundle.putInt(REQUEST_PERMISSION_CODE, requestCode);
            mResultReceiver.send(MANIFEST_PERMISSION_REQUEST_CODE, bundle);
        }

        // Finishes whether or not a receiver was present, so the activity never outlives one
        // request.
        finish();
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"### onActivityResult - requestCode " + requestCode + " resultCode " + resultCode + " ###");
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches take the state from the system after the settings screen closes, not from
        // resultCode.
        if ((requestCode == OVERLAY_PERMISSION_REQUEST_CODE) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
            String permissionGranted = "";
            if (Settings.canDrawOverlays(this))
                permissionGranted = "granted";
            else
                permissionGranted = "not granted";
            Log.d(TAG,"### onActivityResult - android.settings.action.MANAGE_OVERLAY_PERMISSION " + permissionGranted + " ###");

            if (mResultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("granted", Settings.canDrawOverlays(this));
                bundle.putInt(REQUEST_PERMISSION_CODE, requestCode);
                mResultReceiver.send(OVERLAY_PERMISSION_REQUEST_CODE, bundle);
            }
        }
        else if ((requestCode == NOTIFICATION_POLICY_ACCESS_REQUEST_CODE) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
            // Starts true, so a null NotificationManager is reported as granted.
            boolean grantedState = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    grantedState = false;
                }

            String permissionGranted = grantedState ? "granted" : "not granted";
            Log.d(TAG,"### onActivityResult - NotificationPolicyAccess " + permissionGranted + " ###");

            if (mResultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("granted", grantedState);
                bundle.putInt(REQUEST_PERMISSION_CODE, requestCode);
                // Sent with the overlay code as the result code, while the bundle's
                // REQUEST_PERMISSION_CODE entry holds 103; the helper's receivers do not read
                // resultCode.
                mResultReceiver.send(OVERLAY_PERMISSION_REQUEST_CODE, bundle);
            }
        }

        // Reached for any request code, including ones neither branch matches.
        finish();
    }

    /**
     * Posts a notification whose tap opens this activity with the permission list but no receiver,
     * so that request's result is not reported back. FLAG_ONE_SHOT lets the PendingIntent be sent
     * only once.
     */
    private void showManifestPermissionsNotification(String[] permissions) {
        Log.d(TAG,"### showManifestPermissionsNotification ###");
        NotificationManager notificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Resources for activity to launch
            Intent intent = new Intent(mContext, PermissionHelperActivity.class);
            intent.putExtra(REQUEST_PERMISSION_CODE, MANIFEST_PERMISSION_REQUEST_CODE);
            intent.putExtra("permissions", permissions);
            PendingIntent pMainIntent = PendingIntent.getActivity(mContext, MANIFEST_PERMISSION_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);

            // Build notification
            Notification notification = new NotificationCompat.Builder(mContext.getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MAIN)
                    .setContentTitle(mContext.getText(R.string.notification_manifest_permissions_title))
                    .setContentText(mContext.getText(R.string.notification_manifest_permissions_text))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pMainIntent).build();

            // Close notification by tap
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Create Notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a notification needs an existing channel; creating a channel that
                // already exists with the same id keeps the existing one.
                NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MAIN, "Main channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // A fixed id, so posting again replaces the earlier notification instead of adding a
            // second one.
            notificationManager.notify(10101, notification);
        }
    }

    /**
     * Same pattern as the manifest notification, but the Intent carries only the overlay request
     * code.
     */
    private void showOverlayPermissionNotification() {
        Log.d(TAG,"### showOverlayPermissionNotification ###");
        NotificationManager notificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Resources for activity to launch
            Intent intent = new Intent(mContext, PermissionHelperActivity.class);
            intent.putExtra(REQUEST_PERMISSION_CODE, OVERLAY_PERMISSION_REQUEST_CODE);
            PendingIntent pMainIntent = PendingIntent.getActivity(mContext, OVERLAY_PERMISSION_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);

            // Build notification
            Notification notification = new NotificationCompat.Builder(mContext.getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MAIN)
                    .setContentTitle(mContext.getText(R.string.notification_overlay_permission_title))
                    .setContentText(mContext.getText(R.string.notification_overlay_permission_text))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pMainIntent).build();

            // Close notification by tap
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Create Notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MAIN, "Main channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // A separate fixed id, so this notification can stand next to the manifest one.
            notificationManager.notify(10102, notification);
        }
    }

    /**
     * Same pattern, using request code 103 and notification id 10103.
     */
    private void showNotificationPolicyAccessNotification() {
        Log.d(TAG,"### showNotificationPolicyAccessNotification ###");
        NotificationManager notificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Resources for activity to launch
            Intent intent = new Intent(mContext, PermissionHelperActivity.class);
            intent.putExtra(REQUEST_PERMISSION_CODE, NOTIFICATION_POLICY_ACCESS_REQUEST_CODE);
            PendingIntent pMainIntent = PendingIntent.getActivity(mContext, NOTIFICATION_POLICY_ACCESS_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);

            // Build notification
            Notification notification = new NotificationCompat.Builder(mContext.getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MAIN)
                    .setContentTitle(mContext.getText(R.string.notification_notification_policy_access_title))
                    .setContentText(mContext.getText(R.string.notification_notification_policy_access_text))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pMainIntent).build();

            // Close notification by tap
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Create Notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MAIN, "Main channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(10103, notification);
        }
    }

    /**
     * A null array gives an empty list, which the manifest receiver counts as denied. The values
     * are boxed so that List.contains can look for PERMISSION_DENIED.
     */
    private List<Integer> toIntegerList(int[] intArray) {
	    List<Integer> list = new ArrayList<Integer>();
        if (intArray != null)
            for (int i : intArray)
                list.add(i);
        return list;
    }

    /**
     * One asked/granted pair per access group, named for logging; an inner class, so each instance
     * belongs to one helper instance.
     */
    private class PermissionTracking {
        private String name = null;
        private boolean isAsked = false;
        private boolean isGranted = false;

        private PermissionTracking(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        boolean isAsked() {
            return isAsked;
        }

        void setAsked(boolean asked) {
            isAsked = asked;
        }

        boolean isGranted() {
            return isGranted;
        }

        void setGranted(boolean granted) {
            isGranted = granted;
        }
    }
}
