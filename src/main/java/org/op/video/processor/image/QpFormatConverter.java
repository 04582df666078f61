/*
 * Two-thread pipeline stage that converts each frame to the colour mode given at construction and
 * forwards it. When a downsize width is set, the frame is also scaled down with its aspect ratio
 * kept.
 */
package org.op.video.processor.image;

import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.CvQueueProcessor;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class QpFormatConverter extends CvQueueProcessor {

    private final int cvtMode;
    /**
     * -1, or any value not below the frame width, leaves the size unchanged.
     */
    private int downsizeWidth = -1;

    public QpFormatConverter(IContext ctx, OrderedQueue inQ, int convertMode) {
        super(ctx, inQ);
        this.cvtMode = convertMode;
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        return 2;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected Throwable process(QueueElement element) {

        Image2Process i2p = (Image2Process) element;
        Mat src = i2p.getMat();
        Mat dst = cvt.convertColorMode(src, cvtMode);
        if (downsizeWidth > 0 && downsizeWidth < dst.width()) {
            // Height follows the width ratio: 1920x1080 at width 960 gives scale 0.5 and 540 rows.
            float scale = ((float) downsizeWidth / (float) dst.width());
            int downsizeheight = (int) (scale * (float) dst.height());
            Mat resize = cvt.resize(dst, new Size(downsizeWidth, downsizeheight));
            // The converted intermediate is released once the resized copy exists.
            cvt.release(dst);
            dst = resize;
        }

        i2p.setMat(dst);
        addToOutQueue(i2p);
        return null;

    }

    /**
     * Read for every element, so a change applies to frames processed after it.
     */
    public void setDownsizeWidth(int downsizeWidth) {
        this.downsizeWidth = downsizeWidth;
    }

}
