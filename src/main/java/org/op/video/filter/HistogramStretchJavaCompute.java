/*
 * Does the levels stretch by handing the channel and the three levels to a new
 * HistogramStretchComp each call, leaving the in-place pixel work to that class.
 */
package org.op.video.filter;

import org.op.opencv.effects.HistogramStretchComp;
import org.op.tools.app.IContext;
import org.opencv.core.Mat;

public class HistogramStretchJavaCompute extends HistogramStretch {
    public HistogramStretchJavaCompute(IContext ctx) {
        super(ctx);
    }

    @Override
    public void adjustLevels(Mat channel, float black, float mid, float white) {
        HistogramStretchComp cc = new HistogramStretchComp();
        cc.adjustLevels(channel, black, mid, white);
    }
}
