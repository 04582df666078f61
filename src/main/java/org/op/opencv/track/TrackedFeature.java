/*
 * One point correspondence, with start p1 and end p2, plus the size of the image it was found in
 * and its own Classification, which the classifiers fill in. The points and the size are final, so
 * only the classification changes after construction.
 */
package org.op.opencv.track;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class TrackedFeature extends ContextOwner
	{
	private final Point p1;
	private final Point p2;
	private final Size imageSize;

	private final Classification classification = new Classification();

	public TrackedFeature(IContext ctx, double x1, double y1, double x2, double y2)
		{
		super(ctx);
		p1 = new Point(x1, y1);
		p2 = new Point(x2, y2);
		// Features built this way have no image size, which the neighbor, foreground and border
		// computations need.
		imageSize = null;
		}

	public TrackedFeature(IContext ctx, Point p1, Point p2, Size imageSize)
		{
		super(ctx);
		this.p1 = p1;
		this.p2 = p2;
		this.imageSize = imageSize;
		}

	Classification getClassification()
		{
		return classification;
		}

	Size getImageSize()
		{
		return imageSize;
		}

    public double getLength()
        {
        double d1x = getP2().x - getP1().x;
        double d1y = getP2().y - getP1().y;

        // Euclidean length: (0,0) to (3,4) gives 5.
        return Math.sqrt((d1x * d1x) + (d1y * d1y));
        }

	Point getP1()
		{
		return p1;
		}

	Point getP2()
		{
		return p2;
		}

	@Override
	public String toString()
		{
		return "TrackedFeature: (" + new StringTools(getContext()).toString(p1.x, 2) + "," +
				new StringTools(getContext()).toString(p1.y, 2) + ") - (" +
				new StringTools(getContext()).toString(p2.x, 2) + "," +
				new StringTools(getContext()).toString(p2.y, 2) + ")";

		}

	}
