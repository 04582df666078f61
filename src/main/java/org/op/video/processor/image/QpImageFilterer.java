/*
 * Pipeline stage that runs an ImageFilterer on each frame with a set thread count and forwards the
 * frame. A failing filter run is logged and cancels the attached pipeline, if any. A rejected
 * hand-off to the output queue is returned as an error.
 */
package org.op.video.processor.image;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.processor.Image2Process;

public class QpImageFilterer extends QueueProcessor {

    private String threadPoolName = this.getClass().getName();
    final int nrOfThreads;
    final ImageFilterer imgFilt;

    public QpImageFilterer(IContext ctx, OrderedQueue inQ, int nrOfThreads, List<FilterBase> filters) {
        super(ctx, inQ);
        this.imgFilt = new ImageFilterer(ctx, filters);
        this.nrOfThreads = nrOfThreads;
        // The permit count comes from nrOfThreads, so that field must be assigned before this
        // line.
        this.sema = new Semaphore(getNrOfThreads());
    }

    public void filter(Image2Process i2p) {

        try {
            imgFilt.filter(i2p);
        } catch (Exception ex) {
            log(ex);
            if (null != this.pipeline) {
                this.pipeline.cancel(ex);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            // Only a custom pool name, such as the one getFilterersFineTuned sets, gets its
            // executor terminated; the default class-named pool is left alone.
            if (!threadPoolName.equals(this.getClass().getName())) {
                getContext().getTools().threadPool.terminateExecutor(threadPoolName);
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        return this.nrOfThreads;
    }

    @Override
    protected String getThreadPoolName() {
        return threadPoolName;
    }

    @Override
    protected Throwable process(QueueElement element) {

        Image2Process i2p = (Image2Process) element;

        // Frames with no output multiply count and no queue filters pass through unfiltered.
        if (i2p.getOutputMultiplyCount() > 0 || (i2p.getJobParts() != null && i2p.getJobParts().hasQueueFilters())) {
            filter(i2p);
        }
        boolean added = addToOutQueue(i2p);
        if (!added) {
            return new Exception("addToOutQueue(i2p)==FALSE");
        }
        return null;

    }

    /**
     * Any name other than the class name makes finalize terminate that pool.
     */
    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

}
