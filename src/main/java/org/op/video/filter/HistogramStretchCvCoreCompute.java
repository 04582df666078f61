/*
 * Does the levels stretch with OpenCV core operations: it clamps the channel to the black..white
 * band, then min-max normalizes it to 0..255, and prints the elapsed time to standard output.
 */
package org.op.video.filter;

import org.op.tools.app.IContext;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class HistogramStretchCvCoreCompute extends HistogramStretch {
    public HistogramStretchCvCoreCompute(IContext ctx) {
        super(ctx);
    }

    @Override
    public void adjustLevels(Mat channel, float black, float mid, float white) {
        long now1 = System.currentTimeMillis();

        // clamp to [black, white], then stretch to the full 0..255 range
        Core.max(channel, new Scalar(black), channel);
        Core.min(channel, new Scalar(white), channel);
        // NORM_MINMAX maps the actual minimum and maximum after clamping to 0 and 255. So if the
        // clamped channel spans 30..200, then 30 becomes 0, 200 becomes 255 and 115 becomes about
        // 127.5; black and white reach the ends only if some pixel sits at them.
        Core.normalize(channel, channel, 0, 255, Core.NORM_MINMAX);

        long now2 = System.currentTimeMillis();
        System.out.println("core: " + (now2 - now1) + "ms");
    }
}
