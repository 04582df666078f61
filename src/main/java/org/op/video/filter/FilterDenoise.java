package org.op.video.filter;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;

/**
 * Denoise filter base.
 *
 */
public abstract class FilterDenoise extends CvContextOwner {

    public FilterDenoise(IContext ctx) {
        super(ctx);
    }

    /**
     * This label is resolved once, when the class loads.
     */
    public static final String COMPUTINGTIME = JavaApplication.getLabel("ctnoise");

    /**
     * Launches denoise filter on the given image.
     *
     * @param img
     */
    abstract public void denoise(Image2Process img);

    public static final String CPU_DENOISE = "cpu";

    /**
     * Scales a radius from the job's original width to the actual image width.
     *
     * @param radius
     * @param img
     * @return the scaled radius, or 1 on error
     */
    protected int getScaledRadius(int radius, Image2Process img) {
        try {
            // For example, radius 9 on a 960-wide image of a 1920-wide original gives 4.5, which
            // rounds to 5. Any exception, such as a missing job, yields 1.
            double rad = ((double) radius) * img.getMat().width() / img.getJob().getOriginalSize().width;
            return (int) Math.round(rad);
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Whether this implementation processes images asynchronously.
     *
     * @return
     */
    abstract public boolean isAsync();

    /**
     * Adjust strength of filter
     *
     * @param strength
     */
    public abstract void setStrength(double strength);

}
