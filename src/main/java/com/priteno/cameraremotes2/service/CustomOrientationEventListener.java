/*
 * Follows the device's physical turn and keeps an angle derived from it, which callers read
 * through getCurrentOrientation. Sensor degrees are snapped to 0, 90, 180 or 270, and the snapped
 * value plus 90, wrapped at 360, becomes the stored angle. The constructor seeds the angle from
 * the display's current rotation, and onOrientationChanged recomputes it only when the snapped
 * value changes. Sensor callbacks arrive only after enable() is called on the listener; until then
 * the constructor's value stands.
 */
package com.priteno.cameraremotes2.service;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public class CustomOrientationEventListener extends OrientationEventListener {
    private static final String TAG = "[PCR]" + CustomOrientationEventListener.class.getSimpleName();

    private Context mContext;
    private int mLastRotation;
    private int currentOrientation;


    public CustomOrientationEventListener(Context mContext) {
        super(mContext);
        this.mContext = mContext;
        // get initial rotation
        int rotation = ((WindowManager) this.mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Log.d(TAG, "### constructor - rotation " + rotation + " mLastRotation " + mLastRotation + " ###");
        // The display's quarter turns run against the device's, which the sensor's degrees follow.
        int newRotation = getNewRotation((360 - rotation * 90) % 360);
        // For example, display rotation 1 gives (360 - 90) % 360 = 270, which snaps to 270, and
        // the stored angle becomes (90 + 270) % 360 = 0; display rotation 0 stores 90.
        try {
            setCameraDisplayOrientation(newRotation);
        } catch (Exception ex) {
            Log.e(TAG, "## constructor - Exception: " + ex.getMessage() + " ##", ex);
        }
        mLastRotation = newRotation;
    }


    @Override
    public void onOrientationChanged(int orientation) {
        // When the sensor cannot tell the orientation it reports ORIENTATION_UNKNOWN (-1), which
        // matches no range and snaps to 0.
        int newRotation = getNewRotation(orientation);
        if (newRotation != mLastRotation) {
            try {
                setCameraDisplayOrientation(newRotation);
            } catch (Exception ex) {
                Log.e(TAG, "## onOrientationChanged - Exception: " + ex.getMessage() + " ##", ex);
            }
            mLastRotation = newRotation;
        }
    }

    private void setCameraDisplayOrientation(int newRotation) {
        try {
            // Shifts the snapped value by a quarter turn: 0 becomes 90, 90 becomes 180, 180
            // becomes 270 and 270 wraps to 0.
            int result = (90 + newRotation) % 360;
            Log.d(TAG, "### setCameraDisplayOrientation - newRotation " + newRotation + " result " + result + " ###");
            currentOrientation = result;
        } catch (Exception ex) {
            Log.e(TAG, "## setCameraDisplayOrientation - Exception: " + ex.getMessage() + " ##", ex);
        }
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }

    /**
     * Ranges are open below and closed above: 45 gives 0, 46 gives 90, 315 gives 270 and 316 gives
     * 0. Anything outside 46 to 315, negatives included, gives 0.
     */
    private int getNewRotation(int orientation) {
        int newRotation = 0;
        if (orientation > 45 && orientation <= 135) {
            newRotation = Constants.ROTATION_90;
        } else if (orientation > 135 && orientation <= 225) {
            newRotation = Constants.ROTATION_180;
        } else if (orientation > 225 && orientation <= 315) {
            newRotation = Constants.ROTATION_270;
        }
        return newRotation;
    }
}
