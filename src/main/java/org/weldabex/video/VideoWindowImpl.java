/*
 * Converts a display rotation constant to an angle in degrees.
 */
package org.weldabex.video;

public class VideoWindowImpl {
	/** Surface.ROTATION_0 to _270 in degrees. */
	public static int rotationToAngle(int rotation) {
		// Rotation 3 gives 270.
		return rotation * 90;
	}
}
