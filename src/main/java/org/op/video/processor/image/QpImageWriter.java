/*
 * Two-thread pipeline stage that writes each frame through its job's output codec and forwards
 * nothing.
 */
package org.op.video.processor.image;

import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.processor.Image2Process;

public class QpImageWriter extends QueueProcessor {

    public QpImageWriter(IContext ctx, OrderedQueue jobs) {
        super(ctx, jobs);
    }

    @Override
    protected void finishProcessing() {
        isInQueueProcessed = true;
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

        Image2Process frame = (Image2Process) element;

        // The codec must be an OutputCodecPhoto; any other codec fails the cast below.
        OutputCodec oc = frame.getJob().getOutputSettings().getOutCodec();

        ((OutputCodecPhoto) oc).write(frame, true);

        return null;
    }

}
