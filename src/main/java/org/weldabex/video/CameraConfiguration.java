/*
 * Collects the platform's camera info for every camera on the device, in an array indexed by
 * camera id.
 */
package org.weldabex.video;

import android.hardware.Camera;

public class CameraConfiguration {
	/** The device's cameras, indexed by camera id. */
	public static Camera.CameraInfo[] retrieveCameras() {
		// The length comes from the camera count, so a device without cameras gives an empty
		// array.
		Camera.CameraInfo[] cameras = new Camera.CameraInfo[Camera.getNumberOfCameras()];
		for (int id = 0; id < cameras.length; id++) {
			cameras[id] = new Camera.CameraInfo();
			Camera.getCameraInfo(id, cameras[id]);
		}
		return cameras;
	}
}
