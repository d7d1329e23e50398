/*
 * Describes a preview target: it takes a CameraWrap, a transform Matrix and a MediaRecorder, and
 * exposes its View. isReady, as an interface field, is a constant false.
 */
package com.priteno.cameraremotes2.service;

import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.View;

public interface CameraSurface
{
	public boolean isReady = false;
	public void setPreviewDisplay(CameraWrap camera);
	public void setTransform(Matrix matrix);
	public void setVideoRecorder(MediaRecorder videoRecorder);
	public View getView();
}
