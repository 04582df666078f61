package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.opencv.core.Size;

/**
 * A camera profile: a camera, optionally in one recording mode, with the lens calibration used to
 * undistort its images. Immutable.
 */
public class Camera extends ContextOwner
{
	/**
	 * The list entry and job value for "no camera profile": the label "cunkcam", read when the
	 * class loads.
	 */
	public static final String UNKNOWN = getUnknownLabel();

	private final String camera;
	private final String mode;
	private final Size sensorSize;
	private final double coverage;
	private final String displayName;
	private final String focal35Range;
	private final CalibData calibData;

	/**
	 * @param camera the camera's name, as maker and model
	 * @param mode the recording mode ("" for none)
	 * @param sensorSize the full sensor frame in pixels
	 * @param coverage the fraction of the sensor width an image covers (1.0 for all of it)
	 * @param displayName the name shown in camera lists, unique in the library
	 * @param focal35Range the 35 mm equivalent focal lengths the calibration holds for, as "24" or
	 *            "24-70"; "" for any
	 * @param calibData the lens calibration
	 */
	public Camera(IContext ctx, String camera, String mode, Size sensorSize, double coverage, String displayName, String focal35Range,
			CalibData calibData)
	{
		super(ctx);
		this.camera = camera;
		this.mode = mode;
		this.sensorSize = sensorSize;
		this.coverage = coverage;
		this.displayName = displayName;
		this.focal35Range = focal35Range;
		this.calibData = calibData;
	}

	private static String getUnknownLabel()
	{
		try
		{
			String label = JavaApplication.getLabel("cunkcam");
			if (label != null)
			{
				return label;
			}
		}
		catch (RuntimeException ex)
		{
			// no application registered (e.g. in tests)
		}
		return "Unknown camera";
	}

	public CalibData getCalibData()
	{
		return calibData;
	}

	public String getCamera()
	{
		return camera;
	}

	public double getCoverage()
	{
		return coverage;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getMode()
	{
		return mode;
	}

	public Size getSensorSize()
	{
		return sensorSize;
	}

	/**
	 * The size of the frames the calibration was made for, or the sensor size without one.
	 */
	public Size getFrameSize()
	{
		return calibData != null ? calibData.calibSize : sensorSize;
	}

	/**
	 * True if the calibration holds for this 35 mm equivalent focal length, with 0.5 mm
	 * tolerance. An unknown focal length (0 or less), an empty range or one that is not a number
	 * or "min-max" matches any.
	 */
	public boolean isFocal35InRange(double focal35)
	{
		if (focal35 <= 0 || focal35Range == null || focal35Range.trim().isEmpty())
		{
			return true;
		}
		try
		{
			String[] parts = focal35Range.split("-");
			double min = Double.parseDouble(parts[0].trim());
			double max = parts.length > 1 ? Double.parseDouble(parts[1].trim()) : min;
			return focal35 >= min - 0.5 && focal35 <= max + 0.5;
		}
		catch (RuntimeException ex)
		{
			return true;
		}
	}
}
