/*
 * Runs a given list of filters, in list order, on one Image2Process and then always applies the
 * demo watermark filter. The time each filter takes is stored on the image under that filter's
 * timing key.
 */
package org.op.video.processor.image;

import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterWatermarkBetaDemo;
import org.op.video.processor.Image2Process;

public class ImageFilterer extends ContextOwner {

    final List<FilterBase> filters;
    FilterWatermarkBetaDemo watermarkDemo;

    public ImageFilterer(IContext ctx, List<FilterBase> filters) {
        super(ctx);
        watermarkDemo = new FilterWatermarkBetaDemo(getContext());

        this.filters = filters;

    }

    public void filter(Image2Process i2p) {

        for (FilterBase filter : filters) {
            long startTime = System.currentTimeMillis();
            filter.process(i2p);
            // Elapsed milliseconds are recorded only for filters that report a non-empty timing
            // key.
            if (filter.getComputingTimeProcess().length() > 0) {
                long endTime = System.currentTimeMillis();
                i2p.setComputingTime(filter.getComputingTimeProcess(), (endTime - startTime));
            }
        }
        // Applied after every listed filter, so the watermark sits on top of all filter output.
        watermarkDemo.process(i2p);
    }
}
