/*
 * Single-thread pipeline stage that writes each frame's image to a numbered JPEG file in a fixed
 * directory and forwards nothing.
 */
package org.op.video.processor.image;

import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.CvQueueProcessor;

public class QpConsumeDebug extends CvQueueProcessor {

    /**
     * Static, so numbering continues across instances and is never reset.
     */
    private static int counter = 0;

    public QpConsumeDebug(IContext ctx, OrderedQueue jobs) {
        super(ctx, jobs);
    }

    @Override
    protected void finishProcessing() {
        isInQueueProcessed = true;
    }

    @Override
    protected int getNrOfThreads() {
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected Throwable process(QueueElement element) {
        Image2Process frame = (Image2Process) element;

        // The file name takes the counter before it is incremented, so the first frame gets number
        // 0.
        cvt.saveImg(frame.getMat(), "E:/Data/temp/img" + counter + ".jpg");
        counter++;
        return null;
    }
}
