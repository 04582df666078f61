package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Size;

/**
 * The chessboard the Calibrator looks for: 9x6 inner corners, i.e. a board of 10x7 squares.
 */
public class CalibSettingsDefault
{
	/**
	 * Inner corners per row (width) and per column (height).
	 */
	public static final Size BOARD_SIZE = new Size(9, 6);

	/**
	 * Side of one square. The unit is arbitrary, as the camera matrix does not depend on it.
	 */
	public static final double SQUARE_SIZE = 1.0;

	/**
	 * The board model: the inner corners on the z=0 plane, row by row and left to right in each
	 * row, the order in which findChessboardCorners returns them.
	 */
	public static MatOfPoint3f getCorners3f()
	{
		List<Point3> corners = new ArrayList<Point3>();
		for (int y = 0; y < (int) BOARD_SIZE.height; y++)
		{
			for (int x = 0; x < (int) BOARD_SIZE.width; x++)
			{
				corners.add(new Point3(x * SQUARE_SIZE, y * SQUARE_SIZE, 0));
			}
		}
		MatOfPoint3f mat = new MatOfPoint3f();
		mat.fromList(corners);
		return mat;
	}
}
