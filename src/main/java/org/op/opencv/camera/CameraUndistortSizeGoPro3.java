package org.op.opencv.camera;

import org.opencv.core.Size;

/**
 * Helper class for a GoPro 3 camera.
 * @deprecated
 */
@Deprecated
public class CameraUndistortSizeGoPro3 implements ICameraUndistortSize
{
	/**
	 * Maps a recorded frame size and a field-of-view letter (w, m, s) to the size to undistort at.
	 * Unknown sizes or modes fall back to 4000x3000.
	 */
	@Override
	public Size getSizeForImageToUndistort(Size inSize, Object additionalInfo)
	{
		int w;
		int h;
		String recordMode;
		w = (int) inSize.width;
		h = (int) inSize.height;
		// A null info becomes the text "null" here, which is handled like "w".
		recordMode = String.valueOf(additionalInfo).toLowerCase().trim();
		// TODO: this method is "fuzzy", especially the 4K resolution; find
		// correct settings values for the cam!
		if ((w == 4000 && h == 3000) || (w == 3920 && h == 2160))
		{
			return new Size(4000, 3000);
		}
		else if (w == 1920 && h == 1080)
		{
			// Settings:
			// W middle
			// M rather left
			// S left
			if (recordMode.equals("w") || recordMode.equals("null"))
			{
				// correct mode, factor 0.5
				return new Size(2000, 1500);
			}
			else if (recordMode.equals("m"))
			{
				// correct mode
				return new Size(3000, 2250);
			}
			else if (recordMode.equals("s"))
			{
				// factor 1.0
				return new Size(4000, 3000);
			}
		}
		else if (w == 1280 && h == 720)
		{
			// Settings:
			// W right
			// M left
			// S rather left
			if (recordMode.equals("w") || recordMode.equals("null"))
			{
				// correct mode
				return new Size(1333, 1000);
			}
			else if (recordMode.equals("m"))
			{
				// correct mode, factor 0.5
				return new Size(2000, 1500);
			}
			else if (recordMode.equals("s"))
			{
				return new Size(2640, 1980);
			}
		}
		return new Size(4000, 3000);
	}
}
