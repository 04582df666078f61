package org.op.opencv.profile;

/**
 * Filters the cameras offered in a camera list, by display name.
 */
public interface ICamNameValidChecker
{
	/**
	 * @return true to list the camera with this display name
	 */
	boolean isValidCamName(String displayName);
}
