package org.op.opencv.track;

import java.io.Serializable;

import org.op.opencv.CvTools;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.misc.StringTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * An immutable 2D transformation information. Contains translation Parameters x
 * and y which specify the displacement (in pixels) of the a point at position
 * (0,0) at time i refering to the position of the same point at time i+1. A
 * counter clockwise rotation of the point around its frame origin is described
 * by rotation parameter a, given in radians. <br/>The following 2x3 matrix
 * describes the transoformation in homogenious coordinates. <br/><br/>cos(a)
 * -sin(a) x <br/>sin(a) cos(a) y
 */
public class Trans2D implements Serializable, IContextOwner {

	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 2424710312807258309L;

	/** Displacement of origin in pixel in x-axis */
	private final double x;

	/** Displacement of origin in pixel in y-axis */
	private final double y;

	/** Counterclockwise rotation of point around its origin, given in radians */
	private final double a;

	/**
	 * The static part of the problem requires the use of an additional context.
	 */
	private transient IContext ctx = null;

	/**
	 * Instance of the CvTool.
	 */
	private CvTools cvt = null;

	/**
	 * Creates a Trans2D object from the individual transformation parameters.
	 */
	public Trans2D(double x, double y, double a) {
		super();
		this.x = x;
		this.y = y;
		this.a = a;
	}

	/**
	 * Constructor which creates a Trans2D object from the individual wanted
	 * transformation parameters.
	 * 
	 * @param maxValues
	 *            If this is given, the values are taken respecting the maximum
	 *            values in maxValue. This is done componentwise.
	 */
	public Trans2D(double x, double y, double a, Trans2D maxValues) {
		super();
		if (maxValues != null) {
			// Caps each component separately, keeping its sign. Example: x=12 with a maximum x of
			// 5 (or -5) gives 5, and x=-12 gives -5.
			this.x = capValue(x, maxValues.getX());
			this.y = capValue(y, maxValues.getY());
			this.a = capValue(a, maxValues.getA());
		} else {
			this.x = x;
			this.y = y;
			this.a = a;
		}
	}

	/**
	 * Constructor which creates a Trans2D object from the individual wanted
	 * transformation parameters.
	 * 
	 * @param ctx
	 *            Context object to use.
	 */
	public Trans2D(IContext ctx, double x, double y, double a) {
		super();
		setContext(ctx);
		this.x = x;
		this.y = y;
		this.a = a;
	}

	/**
	 * Constructor which creates a Trans2D object from the individual wanted
	 * transformation parameters.
	 * 
	 * @param ctx
	 *            Context object to use.
	 * @param maxValues
	 *            If this is given, the values are taken respecting the maximum
	 *            values in maxValue. This is done componentwise.
	 */
	public Trans2D(IContext ctx, double x, double y, double a, Trans2D maxValues) {
		super();
		setContext(ctx);
		if (maxValues != null) {
			this.x = capValue(x, maxValues.getX());
			this.y = capValue(y, maxValues.getY());
			this.a = capValue(a, maxValues.getA());
		} else {
			this.x = x;
			this.y = y;
			this.a = a;
		}
	}

	/**
	 * Constructor which creates a Trans2D object from an existing transform.
	 * 
	 * @param ctx
	 *            Context object to use.
	 * @param t
	 *            Transformation to copy.
	 */
	public Trans2D(IContext ctx, Trans2D t, Trans2D maxValues) {
		// t must not be null; its getters are called without a check.
		super();
		setContext(ctx);
		if (maxValues != null) {
			this.x = capValue(t.getX(), maxValues.getX());
			this.y = capValue(t.getY(), maxValues.getY());
			this.a = capValue(t.getA(), maxValues.getA());
		} else {
			this.x = t.getX();
			this.y = t.getY();
			this.a = t.getA();
		}
	}

	/**
	 * Constructor which creates a Trans2D object from an existing transform.
	 * 
	 * @param t
	 *            Transformation to copy.
	 */
	public Trans2D(Trans2D t, Trans2D maxValues) {
		super();
		if (maxValues != null) {
			this.x = capValue(t.getX(), maxValues.getX());
			this.y = capValue(t.getY(), maxValues.getY());
			this.a = capValue(t.getA(), maxValues.getA());
		} else {
			this.x = t.getX();
			this.y = t.getY();
			this.a = t.getA();
		}
	}

	/**
	 * Caps the value v to maxV when it exceeds the bounds -maxV to + maxW
	 * 
	 * @param v
	 *            Value to cap.
	 * @param maxV
	 *            Maximum bound for v (both signs).
	 * @return The (eventually capped) value v.
	 */
	private double capValue(double v, double maxV) {
		// The absolute value makes a negative maximum act as a symmetric bound. A maximum of 0
		// forces the result to 0. A NaN v fails both comparisons and is returned unchanged.
		maxV = Math.abs(maxV);
		if (v > 0 && v > maxV)
			return maxV;
		if (v < 0 && v < -maxV)
			return -maxV;
		return v;
	}

	/**
	 * Concatenates two 2D transformations. This can be used to get collect
	 * transformation results to one value.
	 * 
	 * @param pre
	 *            Preceeding transformation.
	 * @param post
	 *            Rest transformation.
	 * @return Concatenation of the two trasformation based on matrix
	 *         multiplication.
	 */
	public Trans2D concat(Trans2D pre, Trans2D post) {
		// The result depends only on pre and post. This instance supplies only the CvTools used
		// for the temporary Mats.
		CvTools cvt = getCvTools();

		Mat temp = pre.getMat();
		Mat x = post.getMat();
		Mat mul1 = cvt.createMat(3, 3, CvType.CV_64F);
		Mat mul2 = cvt.createMat(3, 3, CvType.CV_64F);
		Mat temp_inv_ = cvt.createMat();
		Mat x_ = cvt.createMat();
		Mat mul_r = cvt.createMat(3, 3, CvType.CV_64F);

		temp.convertTo(temp_inv_, CvType.CV_64F);
		x.convertTo(x_, CvType.CV_64F);

		temp_inv_.row(0).copyTo(mul1.row(0));
		temp_inv_.row(1).copyTo(mul1.row(1));
		x_.row(1).copyTo(mul2.row(1));
		x_.row(0).copyTo(mul2.row(0));
		// Only row 2, column 2 is set explicitly to make the homogeneous 3x3 form. Rows 0 and 1
		// come from the 2x3 matrices.
		mul1.put(2, 2, new double[] { 1 });
		mul2.put(2, 2, new double[] { 1 });

		// matrix mult
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				double sum = 0;
				for (int i = 0; i < 3; i++)
					sum = sum + mul1.get(r, i)[0] * mul2.get(i, c)[0];
				mul_r.put(r, c, new double[] { sum });
			}
		}

		// get back from matrix repr
		double x_r = mul_r.get(0, 2)[0];
		double y_r = mul_r.get(1, 2)[0];
		double r10 = mul_r.get(1, 0)[0];
		double r00 = mul_r.get(0, 0)[0];
		// The angle is recovered by atan2 of sin over cos, so it lies in (-pi, pi]. Example: two
		// rotations of 3 rad each give 6 rad, returned as about -0.283.
		double a_r = Math.atan2(r10, r00);

		// The Mats from getMat were created in this method and are released here along with the
		// temporaries.
		cvt.release(temp);
		cvt.release(x);
		cvt.release(mul1);
		cvt.release(mul2);
		cvt.release(temp_inv_);
		cvt.release(x_);
		cvt.release(mul_r);

		// The result has no context of its own, so its getContext falls back to the root.
		Trans2D trans2d = new Trans2D(x_r, y_r, a_r);

		return trans2d;

	}

	/**
	 * Returns the counter clockwise rotation angle in Rad.
	 * 
	 * @return The rotation angle a.
	 */
	public double getA() {
		return a;
	}

	/**
	 * Returns the context object refering to the used static contexts.
	 */
	@Override
	public IContext getContext() {
		// ctx is transient. It is null after deserialization and for instances built without a
		// context, and then the root context is used.
		if (ctx == null) {
			return ContextFactory.getRoot();
		}
		return ctx;
	}

	/**
	 * Returns a instance of the CvTools with the actual Context.
	 * 
	 * @return The CvTools instance.
	 */
	private CvTools getCvTools() {
		// Without its own context, the CvTools instance is looked up on each call instead of being
		// cached in cvt.
		if (ctx == null)
			return CvTools.getInstance(getContext());
		else {
			if (cvt == null) {
				cvt = CvTools.getInstance(getContext());
			}
			return cvt;
		}

	}

	/**
	 * Returns the transformation information coded in a 2x3 Matrix of the form
	 * T= <br/>
	 * cos(a) -sin(a) tx <br/>
	 * sin(a) cos(a) ty,<br/>
	 * Multiplying a homogenious coordinate P=[x,y,1]' with P'=T*P, gives [x'
	 * y']', the transformed vector of x and y.
	 * 
	 * @return
	 */
	public Mat getMat() {
		// The caller owns the returned Mat and must release it, as concat does.
		CvTools cvt = getCvTools();
		double cosA = Math.cos(a);
		double sinA = Math.sin(a);
		Mat t = cvt.createMat(2, 3, CvType.CV_64F);
		t.put(0, 0, new double[] { cosA });
		t.put(0, 1, new double[] { -sinA });
		t.put(1, 0, new double[] { sinA });
		t.put(1, 1, new double[] { cosA });
		t.put(0, 2, new double[] { x });
		t.put(1, 2, new double[] { y });
		return t;
	}

	/**
	 * Returns the euclidian length of the displacement of the origin in pixel.
	 * 
	 * @return The length of the translation vector.
	 */
	public double getTranslationLength() {
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Returns the displacement of the origin in pixel in x-axis
	 * 
	 * @return The translation parameter x
	 */
	public double getX() {
		return x;
	}

	/**
	 * Returns the displacement of the origin in pixel in y-axis
	 * 
	 * @return The translation parameter y
	 */
	public double getY() {
		return y;
	}

	/**
	 * Negates all transformation parameters.
	 * 
	 * @return
	 */
	public Trans2D inv() {
		// Negates each component. For a nonzero a with nonzero x or y, this differs from the
		// inverse of the matrix from getMat.
		return new Trans2D(-getX(), -getY(), -getA());
	}

	/**
	 * Returns only the rotation part (without translation)
	 * 
	 * @return
	 */
	public Trans2D rot() {
		return new Trans2D(0, 0, getA());
	}

	/**
	 * Sets the context object.
	 * 
	 * @param ctx
	 *            Context object to set.
	 */
	public void setContext(IContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Creates a String from the object.
	 */
	@Override
	public String toString() {
		StringTools st = new StringTools(getContext());
		return "Transformation2D: X=" + st.toString(x, 3) + ", Y="
				+ st.toString(y, 3) + ", A=" + st.toString(a, 3);
	}

	/**
	 * Returns only the translation part (without rotation)
	 * 
	 * @return
	 */
	public Trans2D trans() {
		return new Trans2D(getX(), getY(), 0);
	}

}
