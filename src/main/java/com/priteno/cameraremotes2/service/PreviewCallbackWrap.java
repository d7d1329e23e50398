/*
 * Declares one callback that receives a preview frame's bytes together with its CameraWrap.
 */
package com.priteno.cameraremotes2.service;

public interface PreviewCallbackWrap {
    void onPreviewFrame(byte[] data, CameraWrap camera);
}
