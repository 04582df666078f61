/*
 * Single-thread pipeline stage that adds each frame's image to the thumbnail store of the job
 * given at construction.
 */
package org.op.video.processor.image;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class QpVideoThumbnailProcessor extends QueueProcessor {

    final Job job;

    public QpVideoThumbnailProcessor(OrderedQueue jobs, Job j) {
        super(j.getContext(), jobs);
        this.job = j;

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

        // Errors are logged and swallowed, and returning null keeps the pipeline running.
        try {
            Image2Process frame = (Image2Process) element;

            Mat m = frame.getMat();
            job.getVideoThumbnails().addTn(m);
        } catch (Exception ex) {
            log(ex);
        }
        return null;
    }
}
