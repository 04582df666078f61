package org.op.opencv.camera;

import org.opencv.core.Size;

/**
 * Gives, for a recorded frame size, the size at which a camera's frames are undistorted.
 */
public interface ICameraUndistortSize {
	/**
	 * @param additionalInfo camera specific detail such as the recording mode; may be null
	 */
	Size getSizeForImageToUndistort(Size inSize, Object additionalInfo);
}
