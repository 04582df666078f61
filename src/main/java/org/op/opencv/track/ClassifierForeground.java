/*
 * Marks features as foreground by sampling an eroded and dilated background mask, which this
 * object takes over and releases after one classify pass. During the first 15 frames every feature
 * counts as foreground and the mask is not read. After that, a feature whose end point lies inside
 * the image is judged by the mask value at its scaled start point.
 */
package org.op.opencv.track;

import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class ClassifierForeground extends CvContextOwner implements Classifier
    {
	private static final int MASKVAL_THRESH = 250;
	private static final int INIT_DURATION_FRAMES = 15;
	Mat bgfgMaskErodedDilated;
	private final int frameIndex;

    ClassifierForeground(IContext ctx, Mat bgfgMask, int frameIndex)
	    {
	    super(ctx);
		bgfgMaskErodedDilated = bgfgMask;
		this.frameIndex = frameIndex;
	    }

    @Override
    public void classify(List<TrackedFeature> features)
	    {
        for (TrackedFeature tf : features)
	        {
            boolean b = (frameIndex <= INIT_DURATION_FRAMES) || isForeground(tf);
            tf.getClassification().setForeground(b);
	        }
		// Releasing the mask here means each instance serves a single classify call.
		cvt.release(bgfgMaskErodedDilated);
	    bgfgMaskErodedDilated = null;
	    }

    private double getBgfgMaskVal(Point prevPt)
        {
        // Coordinates are truncated toward zero. A point off the mask or a failed read leaves the
        // value 0, which is below the threshold and so counts as foreground.
        int x = (int) prevPt.x;
        int y = (int) prevPt.y;

        double maskVal = 0;

        try
        	{
        	if (bgfgMaskErodedDilated != null &&
                y >= 0 && y < bgfgMaskErodedDilated.rows() &&
                x >= 0 && x < bgfgMaskErodedDilated.cols() &&
                bgfgMaskErodedDilated.get(y, x) != null)
        		{
                maskVal = bgfgMaskErodedDilated.get(y, x)[0];
        		}
        	}
		catch (Exception e)
			{
			// ignored, mask value stays 0
			}

        return maskVal;
        }

	private boolean isForeground(TrackedFeature tf)
		{
        // width() is an int but Size.width is a double, so this is real division: a 320-wide mask
        // over a 640-wide image gives scale 0.5, and end point (400, 300) is checked as (200,
        // 150).
        double scale = bgfgMaskErodedDilated.width() / tf.getImageSize().width;
        Point scaledPoint = new Point(scale * tf.getP2().x, scale * tf.getP2().y);
		if (scaledPoint.x < 0 || scaledPoint.y < 0 || scaledPoint.x >= bgfgMaskErodedDilated.width() || scaledPoint.y >= bgfgMaskErodedDilated.height())
			{
			return false;
			}
		scaledPoint = new Point(scale * tf.getP1().x, scale * tf.getP1().y);
        double maskVal = getBgfgMaskVal(scaledPoint);
        if (maskVal < MASKVAL_THRESH)
	        {
	        // in foreground

			return true;
	        }
        return false;
		}
    }
