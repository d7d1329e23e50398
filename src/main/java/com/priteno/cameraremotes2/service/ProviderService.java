/*
 * Runs the phone side of an accessory link for a remote camera. Construction creates the
 * main-thread handler, gallery and camera helpers, battery and stop-request receivers, and
 * initializes the accessory SDK. When permissions are granted, it also shows an ongoing
 * notification and a tiny overlay window for the camera preview. A successful peer connection
 * casts the socket to ServiceConnection and wires it to this service, the gallery helper, camera
 * control and a new CameraSettings, and battery changes are then pushed to the peer as JSON.
 * Shutdown runs through stopCamera, which cleans up and calls stopService; failures and errors
 * call stopService, which ends the process, directly.
 */
package com.priteno.cameraremotes2.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.priteno.cameraremotes2.R;
import com.priteno.cameraremotes2.activity.PermissionHelperActivity;
import com.priteno.cameraremotes2.activity.PreferencesActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONObject;

public class ProviderService extends SAAgentV2 {

    public static final String TAG = "[PCR]ProviderService";
    // insurance of type safe for SASOCKET_CLASS type in JVM level
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    /**
     * Only this result keeps the service running; every other result passed to
     * onServiceConnectionResponse ends in stopService.
     */
    public static final int SERVICE_CONNECTION_RESULT_OK = 0;
    public static final int CHANNEL_ID = 104;
    /**
     * Static and shared across instances. It is seeded in onCreate and changed only while a
     * connection handler exists, so a change made before connecting is still reported afterwards.
     * For example, it is seeded at 80 and drops to 79 before the connection; the first broadcast
     * after connecting sees 79 != 80 and sends it.
     */
    public static int lastBatteryLevel = 0;
    public static boolean useCamera2Api = false;
    /**
     * A string resource id reused as the notification id; showNotification posts with it and
     * stopService cancels with the same value.
     */
    private int NOTIFICATION = R.string.local_service_started_title;
    /**
     * Set only on a successful connection and cleared by clearConnectionHandler; while null, no
     * battery updates or exit message are sent.
     */
    private ServiceConnection mConnectionHandler = null;
    public boolean reconnected = false;
    private GalleryHelper galleryHelper = null;
    private CameraControl cameraControl = null;
    private Context mContext = null;
    private Handler uThreadHandler;
    private NotificationManager mNotificationManager;
    private WindowManager windowManager;
    private RelativeLayout mCameraPreviewRootLayout;
    private boolean safeToStop = false;

    /**
     * Result of the permission check in onCreate; when false, neither the notification nor the
     * preview overlay is created.
     */
    private boolean permissionsGranted = false;

    /**
     * mContext must be assigned before onCreate runs, because every step of onCreate reads it.
     */
    public ProviderService(Context context) {
        super(TAG, context, SASOCKET_CLASS);
        Log.i(TAG, "### constructor ###");
        mContext = getApplicationContext();
        onCreate();
    }

    public void onCreate() {
        Log.i(TAG, "### onCreate ###");

        try {
            // Main-looper handler passed to CameraControl and used by removePreviewWindow to post
            // the view removal.
            uThreadHandler = new Handler(Looper.getMainLooper());
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            galleryHelper = new GalleryHelper(mContext);
            cameraControl = new CameraControl(mContext, uThreadHandler, windowManager);
            // Registering for the sticky battery broadcast returns its last intent, so the current
            // level is read at once; a missing extra gives 0.
            Intent batInfoStatusIntent = mContext.registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            lastBatteryLevel = batInfoStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mContext.registerReceiver(mStopServiceReceiver, new IntentFilter(Constants.ACTION_SERVICE_STOP_SELF));
            // The receivers are already registered when this can throw, so the error paths that
            // call stopCamera have something to unregister.
            SA mAccessory = new SA();
            mAccessory.initialize(mContext);
            PermissionHelperActivity permissions =  PermissionHelperActivity.init(mContext);
            permissionsGranted = permissions.checkPermissions();
            if (permissionsGranted)
            {
                showNotification();
                createPreviewWindow();
            }
        } catch (SsdkUnsupportedException e) {
            Log.e(TAG, "## onCreate - SsdkUnsupportedException: " + e.getMessage() + " ##", e);
            // try to handle UnsupportedException
            if (processUnsupportedException(e) == true) {
                return;
            }
            // An update is only recommended: the framework works, so the setup goes on.
            permissionsGranted = PermissionHelperActivity.init(mContext).checkPermissions();
            if (permissionsGranted) {
                showNotification();
                createPreviewWindow();
            }
        } catch (Exception e1) {
            // Any other failure shuts everything down through stopCamera, which ends with process
            // exit.
            Log.e(TAG, "## onCreate - Cannot initialize Accessory package. ##", e1);
            /*
             * Cannot initialize Accessory package. You can't use Accessory
             * package.
             */
            stopCamera();
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents,
                                              int result) {
        Log.d(TAG, "### onFindPeerAgentsResponse - result = " + result + " ###");
        // Only the first peer in the array is used for the connection request; every non-found
        // result stops the camera and exits.
        if (result == SAAgentV2.PEER_AGENT_FOUND) {
            SAPeerAgent peerAgent = peerAgents[0];
            Log.d(TAG, "### onFindPeerAgentsResponse - peerAgent = " + peerAgent + " max allowed size = " + peerAgent.getMaxAllowedDataSize() + " ###");
            requestServiceConnection(peerAgent);
        } else if (result == SAAgentV2.FINDPEER_DEVICE_NOT_CONNECTED) {
            Log.e(TAG, "### onFindPeerAgentsResponse - Peer Agents are not found, no accessory device connected. ###");
            stopCamera();
        } else if (result == SAAgentV2.FINDPEER_SERVICE_NOT_FOUND) {
            Log.e(TAG, "### onFindPeerAgentsResponse - No matching service on connected accessory. ###");
            stopCamera();
        } else {
            stopCamera();
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        Log.d(TAG, "### onServiceConnectionRequested - peerAgent = " + peerAgent + " ###");
        // Every non-null request is accepted; a null peer is ignored with no reply.
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent,
                                                 SASocket socket, int result) {
        Log.d(TAG, "### onServiceConnectionResponse - peerAgent = " + peerAgent + ", result = " + result + " ###");
        if (result == SERVICE_CONNECTION_RESULT_OK) {
            if (socket != null) {
                // The handler gets the context and this service before CameraSettings is built
                // from it, and camera control receives the same handler, so both sides talk over
                // one socket.
                mConnectionHandler = (ServiceConnection) socket;
                mConnectionHandler.setContext(mContext);
                mConnectionHandler.setProviderService(this);
                CameraSettings cameraSettings = new CameraSettings(getApplicationContext(), mConnectionHandler);
                cameraControl.setConnectionHandler(mConnectionHandler);
                mConnectionHandler.setGalleryHelper(galleryHelper);
                mConnectionHandler.setCameraControl(cameraControl);
                mConnectionHandler.setCameraSettings(cameraSettings);

            } else {
                Log.e(TAG, "## onServiceConnectionResponse - SASocket object is null ##");
            }
        } else if (result == 1280) {
            /*
             * unable to connect to Gear Fit.
             */
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_FAILURE_NETWORK ##");
            stopService();
        } else if (result == 1029) {
            /*
             * There is an existing connection between the service and the peer.
             * Only one connection can exist.
             */
            Log.d(TAG, "### onServiceConnectionResponse - CONNECTION_ALREADY_EXIST ###");
            stopService();
        } else if (result == 1031) {
            /*
             * The Gear Fit rejected the connection between the service and the
             * Gear Fit device.
             */
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_FAILURE_PEERAGENT_REJECTED ##");
            stopService();
        } else if (result == 1030) {
            /*
             * We have received the connection request. However,
             * onServiceConnectionRequested() callback is not called on the Gear
             * Fit device. Since onServiceConnectionRequested() is not called,
             * device to service connection is not complete. Service cannot
             * transmit data to the peer.
             */
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE ##");
            stopService();
        } else if (result == 1028) {
            /*
             * BT is disconnected or removed from the list of bonded devices.
             */
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_FAILURE_DEVICE_UNREACHABLE ##");
            stopService();
        } else {
            Log.e(TAG, "## onServiceConnectionResponse - result error = " + result + " ##");
            stopService();
        }
    }

    /**
     * Returns true when onCreate should give up. Unsupported vendor or device also calls
     * stopCamera, which exits. A missing library or a required update only logs and returns true,
     * leaving the receivers registered and no notification shown. An unlisted type also returns
     * true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            /*
             * Your device or vendor is not supported.
             */
            stopCamera();
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            Log.e(TAG, "## processUnsupported - Exception You need to install Samsung Accessory SDK to use this application. ##");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            Log.e(TAG, "## processUnsupported - Exception You need to update Samsung Accessory SDK to use this application. ###");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            Log.e(TAG, "## processUnsupported - Exception We recommend that you update your Samsung Accessory SDK before using this application. ##");
            return false;
        }
        return true;
    }

    @Override
    public void onError(SAPeerAgent peerAgent, String errorMessage,
                        int errorCode) {
        /*
         * An error occurred while establishing connection with the accessory
         * agent.
         */
        Log.e(TAG, "## onError - errorMessage: " + errorMessage + " errorCode: " + errorCode + " ###");
        // Any connection error ends the process without the exit message that stopCamera would
        // send.
        stopService();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "### onLowMemory ###");
        super.onLowMemory();
    }

    /**
     * receiver for battery information
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
              int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                // Sends only when the level changed and a connection exists. For example, last 57
                // and a broadcast of 56 records 56 and sends one JSON field with 56; a later
                // broadcast still at 56, for a temperature change for instance, sends nothing.
                if (lastBatteryLevel != level) {
                    if (mConnectionHandler != null) {
                        lastBatteryLevel = level;
                        // create a new json object and put some data there
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(Constants.PHONE_BATTERY_LEVEL, level);

                        mConnectionHandler.sendMessage(jsonObject.toString(), "mBatInfoReceiver.onReceive");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "## mBatInfoReceiver - onReceive Exception: " + e.getMessage() + " ##", e);
            }
        }
    };

    /**
     * receiver for stopping service
     */
    private BroadcastReceiver mStopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.i(TAG,"### mStopServiceReceiver - onReceive ###");
                // stop the service, clean up stuff
                stopCamera();
            } catch (Exception e) {
                Log.e(TAG, "## mStopServiceReceiver - onReceive Exception: " + e.getMessage() + " ##", e);
            }
        }
    };

    /**
     * Both receivers are unregistered first, the camera is stopped and the overlay removal is
     * posted. The exit message to the peer is sent before stopService, because the process ends
     * there.
     */
    public void stopCamera() {
        Log.i(TAG, "### stopCamera ###");
        // unregister battery info receiver
        mContext.unregisterReceiver(mBatInfoReceiver);
        // unregister stop service receiver
        mContext.unregisterReceiver(mStopServiceReceiver);
        if(cameraControl != null) cameraControl.stopCamera();
        removePreviewWindow();

        // send app exit to wearable
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Constants.APP_EXIT, true);
            // Without a connection, there is no peer to notify, so only local cleanup happens.
            if (mConnectionHandler != null) {
                mConnectionHandler.sendMessage(jsonObject.toString(), "stopCamera");
            }
        } catch (Exception e) {
            Log.e(TAG, "## stopCamera -  Exception: " + e.getMessage() + " ##", e);
        }
        stopService();
    }

    /**
     * Each step has its own try, so a failure to cancel the notification still reaches
     * System.exit(0), which terminates the whole process; nothing after this call runs.
     */
    private void stopService() {
        Log.d(TAG, "### stopService ###");
        // cancel the notification
        try {
            mNotificationManager.cancel(NOTIFICATION);
        } catch (Exception e) {
            Log.e(TAG, "## stopService - Exception: " + e.getMessage() + "##", e);
        }
        try {
            System.exit(0);
        } catch (Exception e) {
            Log.e(TAG, "## stopCamera - Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        Log.i(TAG, "### acceptServiceConnectionRequest ###");
            super.acceptServiceConnectionRequest(peerAgent);
        }

    @Override
    protected void rejectServiceConnectionRequest(SAPeerAgent peerAgent) {
        Log.i(TAG, "### rejectServiceConnectionRequest ###");
        super.rejectServiceConnectionRequest(peerAgent);
    }

    /**
     * Delegates to camera control, which onCreate must already have created.
     */
    public void takePhotoButtonClicked(View view) {
        cameraControl.takePicture();
    }

    /**
     * Builds a 4dp-square overlay that cannot take focus. Its window type is
     * TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before.
     */
    @SuppressLint("InflateParams")
    private void createPreviewWindow()
    {
        Log.d(TAG,"### createPreviewWindow ###");

        try
        {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCameraPreviewRootLayout = (RelativeLayout) li.inflate(R.layout.camera_preview, null);
            Log.d(TAG, "Build.VERSION.SDK_INT "+Build.VERSION.SDK_INT);

            // tiny overlay window that only hosts the camera preview
            int pxWidth = Utils.dpToPixels(4, mContext.getResources());
            final int pxHeight = Utils.dpToPixels(4, mContext.getResources());

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    pxWidth,
                    pxHeight,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.OPAQUE);

            // Top-left gravity makes params.x and params.y offsets from the top-left corner of the
            // screen.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.addView(mCameraPreviewRootLayout, params);

			ImageButton button = mCameraPreviewRootLayout.findViewById(R.id.take_photo);
			// Hiding the layout's photo button leaves only the preview in the window.
			button.setVisibility(View.GONE);
            params.x = 0;
            // Centers the window vertically. If the view has not been laid out yet its height is
            // 0, so on a 1920-pixel-high screen y becomes (1920-0)/2 = 960.
            params.y=(getApplicationContext().getResources().getDisplayMetrics().heightPixels-mCameraPreviewRootLayout.getHeight())/2;
            windowManager.updateViewLayout(mCameraPreviewRootLayout, params);

			// Camera control receives the layout only after it is attached; if any earlier step
			// throws, it never gets one.
			cameraControl.setCameraPreviewRootLayout(mCameraPreviewRootLayout);
        }
        catch(Exception e)
        {
            Log.e(TAG,"## createPreviewWindow - Exception: "+e.getMessage()+" ##",e);
        }
    }

    private void removePreviewWindow()
    {
        // Nothing is posted when no overlay exists. The field is cleared only after removeView
        // succeeds, so a failed removal keeps the reference.
        if(mCameraPreviewRootLayout!=null)
        {
            uThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        windowManager.removeView(mCameraPreviewRootLayout);
                        mCameraPreviewRootLayout = null;
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG,"## removePreviewWindow - Exception: "+e.getMessage()+"##",e);
                    }
                }
            });
        }
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification()
    {
        Log.d(TAG,"### showNotification ###");
        Intent settingsIntent = new Intent(mContext, PreferencesActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,0,settingsIntent,0);

        Intent closeIntent = new Intent(Constants.ACTION_SERVICE_STOP_SELF);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(mContext, 0, closeIntent, 0);
        // Set the info for the views that show in the notification panel.
        Notification notification = new NotificationCompat.Builder(mContext.getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MAIN)
        .setContentTitle(mContext.getText(R.string.local_service_started_title))
        .setContentText(mContext.getText(R.string.local_service_started_text))
        .setSmallIcon(R.drawable.ic_launcher)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .addAction(R.drawable.notification_settings_icon, mContext.getText(R.string.notification_btn_settings), contentIntent)
        .addAction(R.drawable.notification_exit_icon, mContext.getText(R.string.notification_btn_stop), cancelIntent)
        .build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all, so it stays until
        // stopService cancels it.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // From Android O on, the channel named in the builder must exist before notify; creating
        // an existing channel again leaves it in place.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MAIN, "Main channel", importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(NOTIFICATION, notification);
    }

    /**
     * Dropping the handler stops battery updates and the exit message from being sent to it.
     */
    public void clearConnectionHandler() {
        mConnectionHandler = null;
    }

    public boolean getPermissionsGranted()
    {
        return permissionsGranted;
    }
}
