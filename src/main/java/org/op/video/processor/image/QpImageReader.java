/*
 * Two-thread pipeline stage that takes Job elements, loads each job's image through ImageReader
 * and forwards it with a running index.
 */
package org.op.video.processor.image;

import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

public class QpImageReader extends QueueProcessor {

    public static final int NR_THREADS = 2;
    /**
     * Static and reset by every new instance, so indices restart at 0 for the newest reader.
     */
    private static volatile int frameCnt = 0;

    public QpImageReader(IContext ctx, OrderedQueue inJobs) {
        super(ctx, inJobs);
        frameCnt = 0;
    }

    @Override
    protected void finishProcessing() {
        isInQueueProcessed = true;
    }

    @Override
    protected int getNrOfThreads() {
        return NR_THREADS;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected Throwable process(QueueElement element) {
        Job mediafile = (Job) element.getElement();
        Image2Process i2p = new ImageReader().read(mediafile);
        // The index is taken after the load, so with two threads it follows the order in which
        // loads finish.
        setIndex(i2p);
        addToOutQueue(i2p);
        return null;
    }

    /**
     * Synchronized so that reading and incrementing frameCnt happen as one step.
     */
    private synchronized void setIndex(Image2Process i2p) {
        i2p.setIndex(frameCnt);
        frameCnt++;
    }
}
