package com.priteno.cameraremotes2.service;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.List;

/**
 * Common camera interface that Camera1 and Camera2 implement. Parameters holds only string
 * constants, and several share a value: FLASH_MODE_AUTO, FOCUS_MODE_AUTO and SCENE_MODE_AUTO are
 * all "auto". A bare value therefore does not tell which setting it belongs to.
 */
public abstract class CameraWrap {

	//Camera Parameters class
	public class Parameters
    {
        // Values for flash mode settings.
        /**
         * Flash will not be fired.
         */
        public static final String FLASH_MODE_OFF = "off";

        /**
         * Flash will be fired automatically when required.
         */
        public static final String FLASH_MODE_AUTO = "auto";

        /**
         * Flash will always be fired during snapshot.
         */
        public static final String FLASH_MODE_ON = "on";

        /**
         * Constant emission of light during preview, auto-focus and snapshot.
         */
        public static final String FLASH_MODE_TORCH = "torch";

        /**
         * Flash will be fired in red-eye reduction mode.
         */
        public static final String FLASH_MODE_RED_EYE = "red-eye";

		// Values for effect modes.
		public static final String EFFECT_NONE = "none";

        // Values for scene mode settings.
        /**
         * Auto exposure (default).
         */
        public static final String SCENE_MODE_AUTO = "auto";

        /**
         * Face priority scene mode.
         */
        public static final String SCENE_MODE_FACE_PRIORITY = "face-priority";

        // Values for focus mode settings.
        /**
         * Focus is off.
         */
        public static final String FOCUS_MODE_OFF = "off";

        /**
         * Auto-focus mode.
         */
        public static final String FOCUS_MODE_AUTO = "auto";

        /**
         * Macro (close-up) focus mode.
         */
        public static final String FOCUS_MODE_MACRO = "macro";

        /**
         * Auto-focus mode for continuous video recording.
         */
        public static final String FOCUS_MODE_CONTINUOUS_VIDEO = "continuous-video";

        /**
         * Auto-focus mode for continuous camera preview.
         */
        public static final String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";

		//Guidelines
		public static final String GUIDELINES_OFF = "off";

		//Shutter sound mode
		public static final String SHUTTER_SOUND_OFF = "off";

        //Auto rotate preview
        public static final String AUTO_ROTATE_PREVIEW_ON = "on";
		//Video preview
		public static final String VIDEO_PREVIEW_ON = "on";

		//Video preview
		public static final String VIDEO_PREVIEW_OFF = "off";

		//Phone preview
		public static final String PHONE_PREVIEW_ON = "on";


	}

	/**
	 * A width and height pair. Its "WxH" toString form is what CameraModes sends and stores as a
	 * resolution.
	 */
	public static class Size {
		public int width = 0;
		public int height = 0;

		/**
		 * Parses the toString form, for example "1920x1080" gives 1920 by 1080. Text without an
		 * "x" throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
		 * NumberFormatException.
		 */
		public Size(String size_str) {
			String[] WidthXHeight = size_str.split("x");
			this.width = Integer.parseInt(WidthXHeight[0]);
			this.height = Integer.parseInt(WidthXHeight[1]);
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * This overloads rather than overrides Object.equals, and no hashCode is defined, so
		 * List.contains and hash maps still compare Size objects by identity. A null argument
		 * throws NullPointerException.
		 */
		public boolean equals(Size size) {
			return (this.width == size.width && this.height == size.height);
		}

		public String toString() {
			return this.width + "x" + this.height;
		}
	}

	public interface CameraPreviewCallback
	{
		public void onPreviewFrame(byte[] frame, CameraWrap camera);
	}

	/**
	 * Called when the image is taken.
	 */
	public interface CameraPictureCallback
	{
		public void onPictureTaken(byte[] photo, CameraWrap camera);
	}

	/**
	 * Called when auto focus completes.
	 */
	public interface CameraAutoFocusCallback
	{
		public void onAutoFocus(boolean sucess, CameraWrap camera);
	}

	public abstract void reconnect() throws IOException;

	public abstract String flatten();

	public abstract void setPreviewCallback(CameraPreviewCallback cb);

	public abstract void setPreviewSize(int width, int height);

	public abstract void setPictureSize(int width, int height);

	public abstract void setPreviewFormat(int format);

	public abstract int getPreviewFormat();

	public abstract void setPreviewFpsRange(int minimumFps, int maximumFps);

	public abstract void setFlashMode(String value);

	public abstract void setFocusMode(String value);

	public abstract void setColorEffect(String value);

	public abstract void setSceneMode(String value);

	public abstract void setRecordingHint(boolean recordingHintNew);

	public abstract Size getPreviewSize();

	/**
	 * CameraModes reports a null result as the single mode "off", for flash and for focus.
	 */
	public abstract List<String> getSupportedFlashModes();

	public abstract List<String> getSupportedFocusModes();

	public abstract List<String> getSupportedColorEffects();

	public abstract List<String> getSupportedSceneModes();

	public abstract List<Size> getSupportedPictureSizes();

	public abstract List<Size> getSupportedPreviewSizes();

	/**
	 * sendCameraSettings calls size() on the result, so return an empty list, not null, when no
	 * video sizes are known. It then falls back to preview sizes.
	 */
	public abstract List<Size> getSupportedVideoSizes();

	public abstract List<Integer> getZoomRatios();

	public abstract List<int[]> getSupportedPreviewFpsRange();

	public abstract void startPreview();

	public abstract void stopPreview();

	public abstract void autoFocus(CameraAutoFocusCallback autoFocusCb);

	public abstract void cancelAutoFocus();

	public abstract void takePicture(CameraPictureCallback pictureCb);

	/**
	 * CameraSettings calls this after each capability query, including when the query fails.
	 */
	public abstract void release();

	public abstract void lock();

	public abstract void unlock();

	public abstract Size getPreferredPreviewSizeForVideo();

	public abstract void videoRecorderPrePrepare(MediaRecorder mediaRecorder);

	public abstract int getMaxZoom();

	public abstract int getZoom();

	public abstract void setZoom(int value);

	public abstract boolean isZoomSupported();

	public abstract String getFlashMode();

	public abstract String getFocusMode();

	public abstract String getColorEffect();

	public abstract String getSceneMode();
}
