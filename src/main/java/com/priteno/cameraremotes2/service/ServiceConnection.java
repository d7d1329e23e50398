/*
 * Connects an accessory socket to the phone's camera and gallery helpers. onReceive parses each
 * incoming byte array as JSON, and handleReceivedMessage acts on its request-type field by calling
 * CameraControl, CameraSettings, GalleryHelper or SharedPreferences, replying through sendMessage.
 * The collaborators are injected by setters, and the setters must run before messages arrive.
 * ProviderService's reconnected flag is shared between a LAUNCH_CAMERA request and the timeout
 * posted when a connection drops. After a STOP_CAMERA request, a later connection loss stops the
 * camera at once; otherwise the code waits 3000 ms for a reconnecting launch before stopping it.
 */
package com.priteno.cameraremotes2.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConnection extends SASocket {
    private static final String TAG = "[PCR]ServiceConnection";

    /**
     * Owning agent. handleReceivedMessage, onServiceConnectionLost and timeoutRunnable use it
     * without a null check, so setProviderService must run before any message or connection loss
     * reaches this socket.
     */
    private ProviderService providerService = null;

    /* helpers */
    private GalleryHelper galleryHelper = null;
    /**
     * Most branches check it for null, but LAUNCH_CAMERA and CAMERA_PREVIEW_RECEIVED call it
     * directly, so it must be set before those requests arrive.
     */
    private CameraControl cameraControl = null;
    /**
     * Used only on a non-reconnect LAUNCH_CAMERA, without a null check.
     */
    private CameraSettings cameraSettings = null;
    /**
     * Source of the SharedPreferences file named Constants.PREF_NAME, opened in MODE_MULTI_PROCESS
     * by three request branches.
     */
    private Context mContext = null;
    /**
     * Set by STOP_CAMERA so the connection loss that follows is treated as intended and stops the
     * camera immediately. onServiceConnectionLost clears it again, so the next connection starts
     * with it false.
     */
    private boolean appCloseRequested = false;
    /**
     * Posted after a non-requested connection loss. It stops the camera unless the agent's
     * reconnected field is true when it fires, which a LAUNCH_CAMERA with isReconnect true on the
     * new connection sets.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "### Runnable - run reconnected " + providerService.reconnected + " ###");
            if (!providerService.reconnected) {
                //end of potential camera connection
                providerService.stopCamera();
            }
        }
    };

    /**
     * Alias for this, used inside the anonymous Runnable in sendMessage, where this would mean the
     * Runnable; it serves both as the lock and as the socket that sends.
     */
    private final ServiceConnection thisClass = this;

    /**
     * The socket name passed to the superclass is the fully qualified class name.
     */
    public ServiceConnection() {
        super(ServiceConnection.class.getName());
    }

    /**
     * Compares the REQUEST_TYPE value against each Constants request name in turn; the first match
     * is handled and anything else is logged as invalid. A missing REQUEST_TYPE or a missing
     * required field throws JSONException, which is logged and drops the rest of the request;
     * steps already taken before the throw stay done.
     */
    private void handleReceivedMessage(JSONObject jsonData) {

        // Messages whose text contains GALLERY_HD_IMAGE or CAMERA_PREVIEW_RECEIVED anywhere, not
        // only in the request type, are not logged.
        if (!jsonData.toString().contains(Constants.GALLERY_HD_IMAGE) && !jsonData.toString().contains(Constants.CAMERA_PREVIEW_RECEIVED)) {
            Log.d(TAG, "### handleReceivedMessage - jsonData: " + jsonData.toString() + " ###");
        }
        try {
            if (Constants.LAUNCH_CAMERA.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                // Without permissions, the only response is an error message; mode defaults are
                // not reset and the camera is not touched.
                if (!providerService.getPermissionsGranted()) {
                    sendErrorMsg("Please check phone to grant permissions and restart app");
                    return;
                }

                // Mode defaults are reset on every launch, reconnects included.
                CameraModes.resetDefaults();
                int cameraID = jsonData.getInt("cameraId");
                boolean isReconnect = jsonData.getBoolean("isReconnect");
                // Kept on the agent, where the lost connection's timeoutRunnable reads it.
                providerService.reconnected = isReconnect;
                boolean loadSettings = jsonData.getBoolean("loadSettings");

                // Only a fresh launch pushes the saved button positions. When nothing is stored,
                // the default is a four-entry array with two empty slots:
                // ["switch-camera-btn","","camera-mode-btn",""].
                if (!isReconnect) {
                    SharedPreferences settings = mContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
                    List<String> listDefault = new ArrayList<>();
                    listDefault.add("switch-camera-btn");
                    listDefault.add("");
                    listDefault.add("camera-mode-btn");
                    listDefault.add("");
                    String list = settings.getString(Constants.SETTING_BTN_POSITIONS,new JSONArray(listDefault).toString());

                    JSONObject jsonSettingsRequset = new JSONObject();
                    // The stored string is parsed again into a JSONArray so the reply carries a
                    // nested array rather than a quoted string; a malformed stored value throws
                    // JSONException and aborts the rest of the launch.
                    jsonSettingsRequset.put(Constants.SETTING_BTN_POSITIONS, new JSONArray(list));
                    sendMessage(jsonSettingsRequset.toString(),"handleReceivedMessage");
                }

                cameraControl.setBlockPreview(false);

                // A fresh launch sends the battery level, then the active settings, then starts
                // the camera; a reconnect only unblocks the preview and leaves the running camera
                // alone.
                if (cameraControl != null && !isReconnect) {
                    Log.d(TAG, "### handleReceivedMessage - LAUNCH_CAMERA ###");

                    // A level of 0 or below is treated as unknown, and then no battery message is
                    // sent.
                    if(ProviderService.lastBatteryLevel > 0) {
                        JSONObject jsonSend = new JSONObject();
                        jsonSend.put(Constants.PHONE_BATTERY_LEVEL, ProviderService.lastBatteryLevel);
                        sendMessage(jsonSend.toString(), "handleReceivedMessage");
                    }

                    // loadSettings from the request is passed through unchanged.
                    cameraSettings.sendActiveSettings(loadSettings);

                    cameraControl.startCamera(cameraID);
                } else if (cameraControl != null) {
                    cameraControl.setBlockPreview(false);
                }
            } else if (Constants.PARAMS_STORED.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                // Records that parameters were stored; commit writes synchronously before the
                // branch returns.
                SharedPreferences settings = mContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(Constants.PARAMS_STORED, true);
                editor.commit();
            } else if (Constants.STOP_CAMERA.equals(jsonData.get(Constants.REQUEST_TYPE))) {

                // Must be set before stopCamera so that the connection loss which follows takes
                // the requested-close path.
                appCloseRequested = true;
                Log.d(TAG, "### handleReceivedMessage - request to stop camera ###");
                providerService.stopCamera();

            } else if (Constants.CAMERA_PREVIEW_RECEIVED.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                int id = jsonData.getInt("id");
                // Marks the preview frame with this id as acknowledged.
                cameraControl.setPreviewReceived(id, true);
            } else if (Constants.TAKE_PHOTO.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to take photo ###");
                if (cameraControl != null)
                    cameraControl.takePicture();
            } else if (Constants.TAKE_VIDEO.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to take video ###");
                if (cameraControl != null)
                    cameraControl.takeVideoStart();
            } else if (Constants.TAKE_VIDEO_PAUSE.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to pause video ###");
                if (cameraControl != null)
                    cameraControl.takeVideoPause();
            } else if (Constants.TAKE_VIDEO_STOP.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to stop video ###");
                if (cameraControl != null)
                    cameraControl.takeVideoStop();
            }  else if (Constants.SETTING_BTN_POSITIONS.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to save settings positions ###");
                SharedPreferences settings = mContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = settings.edit();
                // Stored as the raw string received; LAUNCH_CAMERA later parses it as a JSON
                // array, so the string must hold one.
                editor.putString(Constants.SETTING_BTN_POSITIONS, jsonData.getString("list"));
                editor.commit();
            } else if (Constants.CAMERA_SETTINGS.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to change setting " + jsonData.toString() + " ###");
                String key = "", value = "", mode = "";
                if (cameraControl != null) {
                    key = jsonData.getString(Constants.SETTING_KEY);
                    value = jsonData.getString(Constants.SETTING_VALUE);
                    // optString yields an empty mode when the field is absent, while key and value
                    // are required and throw if missing.
                    mode = jsonData.optString(Constants.CAMERA_MODE);
                    cameraControl.handleSettings(key, value, mode);
                }
            } else if (Constants.CAMERA_ZOOM_IN.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to zoom in " + jsonData.toString() + " ###");
                if (cameraControl != null)
                    cameraControl.handleZoomIn();
            } else if (Constants.CAMERA_ZOOM_OUT.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                Log.d(TAG, "### handleReceivedMessage - request to zoom out " + jsonData.toString() + " ###");
                if (cameraControl != null)
                    cameraControl.handleZoomOut();
            } else if (Constants.IMAGE_OPEN_ON_PHONE.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    int id = jsonData.getInt("id");
                    boolean isVideo = jsonData.getBoolean("isVideo");
                    galleryHelper.openFile(id, isVideo);
                }
            } else if (Constants.IMAGE_SHARE_APPS.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    // Nothing is sent when the helper returns null.
                    String intents = galleryHelper.getShareActivities(jsonData.getBoolean("shareMultiple"));
                    if(intents != null)
                        sendMessage(intents, "handleReceivedMessage");
                }
            } else if (Constants.IMAGE_SHARE.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    String packageName = jsonData.getString("packageName");
                    String className = jsonData.getString("className");
                    // images arrives as a string that holds a JSON array, which is why it is
                    // parsed a second time.
                    JSONArray images = new JSONArray(jsonData.getString("images"));
                    galleryHelper.shareFiles(images,packageName, className);
                }
            } else if (Constants.IMAGE_DELETE.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    JSONArray images = new JSONArray(jsonData.getString("images"));
                    galleryHelper.deleteFiles(images);
                }
            } else if (Constants.BLOCK_PREVIEW.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(cameraControl != null) {
                    // Unlike LAUNCH_CAMERA's one-argument call, this passes the page name along
                    // with the flag.
                    cameraControl.setBlockPreview(jsonData.getBoolean("value"),jsonData.getString(Constants.PAGE));
                }
            } else if (Constants.GALLERY_HD_IMAGE.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    int id = jsonData.getInt("id");
                    int orientation = jsonData.getInt("orientation");
                    boolean isVideo = jsonData.getBoolean("isVideo");
                    // The reply is sent only when a thumbnail string comes back.
                    String data = galleryHelper.getGalleryThumbnail(id, isVideo, true,orientation);
                    if(data != null)
                        sendMessage(data,"handleReceivedMessage");
                }
            } else if (Constants.GALLERY_IMAGE_ZOOM.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    int id = jsonData.getInt("id");
                    // Zoomed image data goes back as is, and only when it is not null.
                    String data = galleryHelper.getGalleryImageZoom(id);
                    if(data != null)
                        sendMessage(data,"handleReceivedMessage");
                }
            } else if (Constants.GALLERY_IMAGE_ROTATE.equals(jsonData.get(Constants.REQUEST_TYPE))) {
                if(galleryHelper != null) {
                    int id = jsonData.getInt("id");
                    int degree = jsonData.getInt("degree");
                    // The rotated result is sent back only when the helper returns a non-null
                    // string.
                    String data = galleryHelper.galleryImageRotate(id,degree);
                    if(data != null)
                        sendMessage(data,"handleReceivedMessage");
                }
            } else {
                Log.e(TAG, "## handleReceivedMessage - request is not valid " + jsonData.toString() + " ##");
            }
        } catch (JSONException e) {
            Log.e(TAG, "## handleReceivedMessage - JSONException: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Returns at once and sends on a new thread per call. A null message is dropped with an error
     * log, and a message sent while disconnected is dropped without a log. An IOException is
     * logged, not retried or rethrown.
     */
    public void sendMessage(final String message, final String caller) {

        if (message == null) {
            Log.e(TAG, "## sendMessage - message is null ##");
            return;
        }

        if (isConnected()) {
            new Thread(new Runnable() {
                public void run() {
                    // Locking on the socket keeps two sends from overlapping, but each call starts
                    // its own thread, so the delivery order between separate calls is not fixed.
                    synchronized (thisClass) {
                        try {
                            // Messages of 1000 characters or more, and any containing preview or
                            // gallery image data, are sent without being logged.
                            if (message.length() < 1000
                                    && !message.contains(Constants.CAMERA_PREVIEW)
                                    && !message.contains(Constants.GALLERY_IMAGE_DATA)) {
                                Log.d(TAG, "### sendMessage - connection active " + isConnected() + " sendMessage to gear " + message + " caller: " + caller + " ###");
                            }
                            // Encoded with the platform default charset, matching new String(data)
                            // in onReceive.
                            thisClass.send(ProviderService.CHANNEL_ID, message.getBytes());
                        } catch (IOException e) {
                            Log.e(TAG, "## sendMessage - getConnectedPeerAgent is null? " + (thisClass.getConnectedPeerAgent() == null) + " " +
                                    "isConnected: " + thisClass.isConnected() +
                                    " IOException: " + e.getMessage() + " ##", e);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Logs the exception and sends the text wrapped by Utils.errorMsg; the exception itself never
     * reaches the peer.
     */
    public void sendErrorMsg(String msg, Exception exception) {
        Log.e(TAG, "## sendErrorMsg - msg " + msg + " ##", exception);
        sendMessage(Utils.errorMsg(msg), "sendErrorMsg");
    }

    /**
     * Convenience overload that logs without an exception.
     */
    public void sendErrorMsg(String msg) {
        sendErrorMsg(msg, null);
    }

    /**
     * Same as sendErrorMsg, but the text is wrapped by Utils.errorMsgToast for the peer.
     */
    public void sendErrorMsgToast(String msg, Exception exception) {
        Log.e(TAG, "## sendToastErrorMsg - msg " + msg + " ##", exception);
        sendMessage(Utils.errorMsgToast(msg), "sendErrorMsgToast");
    }


    /**
     * Only logs; no state changes here, so cleanup depends on onServiceConnectionLost.
     */
    @Override
    public void onError(int channelId, String errorMessage, int errorResultCode) {
        Log.e(TAG, "## onError - Connection is not alive ERROR: " + errorMessage + " " + errorResultCode + " ##");
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        // Decoded with the platform default charset; a payload that is not a JSON object is logged
        // and ignored.
        String jsonData = new String(data);
        try {
            JSONObject json = new JSONObject(jsonData);
            handleReceivedMessage(json);
        } catch (JSONException e) {
            Log.e(TAG, "## onReceive - Failed to parce json from " + jsonData + " JSONException: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        // The reason codes are mapped to names only for logging; nothing below depends on them.
        Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " ###");

        if (reason == 513) {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " error CONNECTION_LOST_PEER_DISCONNECTED ###");
        } else if (reason == 521) {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " error CONNECTION_LOST_DEVICE_DETACHED ###");
        } else if (reason == 522) {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " error CONNECTION_LOST_RETRANSMISSION_FAILED ###");
        } else if (reason == 523) {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " error CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED ###");
        } else if (reason == 512) {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " error CONNECTION_LOST_UNKNOWN_REASON ###");
        } else {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason + " error unknown ###");
        }

        if (appCloseRequested) {
            Log.d(TAG, "### onServiceConectionLost - user requested app close ###");
        }else {
            Log.d(TAG, "### onServiceConectionLost - connection lost ###");
        }

        // The connection handler is cleared and reconnected is reset before choosing a path. Only
        // a LAUNCH_CAMERA with isReconnect true that arrives after this point can stop the pending
        // timeout from stopping the camera.
        providerService.clearConnectionHandler();

        providerService.reconnected = false;

        // A requested close stops the camera again right away and resets the flag for the next
        // connection.
        if (appCloseRequested) {
            appCloseRequested = false;
            Log.d(TAG, "### onServiceConectionLost - It is safe to stop service ###");
            providerService.stopCamera();
        } else {
            Log.e(TAG, "## onServiceConectionLost - Seems that connection is lost. Will wait for reconnect ##");
            // The Handler binds to the calling thread's Looper. 3000 ms later timeoutRunnable runs
            // there and stops the camera unless a reconnecting launch has set reconnected in the
            // meantime.
            Handler handler = new Handler(); //while waiting for auto restart of service
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 3000);
        }
    }

    @Override
    public void close() {
        Log.d(TAG, "### close ###");
        super.close();
    }

    /**
     * Injection setters. None of them validates its argument, and all should be called before the
     * connection starts receiving messages.
     */
    public void setGalleryHelper(GalleryHelper galleryHelper) {
        this.galleryHelper = galleryHelper;
    }
    public void setCameraControl(CameraControl cameraControl) {
        this.cameraControl = cameraControl;
    }
    public void setCameraSettings (CameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
    }
    public void setContext (Context context) {
        this.mContext = context;
    }
    public void setProviderService (ProviderService providerService) {
        this.providerService = providerService;
    }

}
