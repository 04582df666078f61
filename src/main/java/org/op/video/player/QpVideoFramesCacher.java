/*
 * Last stage of the player's frame pipeline. It takes each processed frame from its ordered input
 * queue and converts the filtered OpenCV matrix into an FX image. It pairs that image with the
 * original image stored under the element's "originalframe" metadata and adds the result to the
 * owning VideoFramesBuffer's frames cache as a CachedFrame. Cancelling this stage also stops the
 * whole buffer.
 */
package org.op.video.player;

import javafx.scene.image.Image;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.CvQueueProcessor;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class QpVideoFramesCacher extends CvQueueProcessor
{
    final VideoFramesBuffer vfBuffer;
    final int startFrameIdx;
    final Job job;

    public QpVideoFramesCacher(Job j, OrderedQueue inQ, VideoFramesBuffer vfb, int startFrameIndex, int vidWidth)
    {
        super(j.getContext(), inQ);
        vfBuffer = vfb;
        startFrameIdx = startFrameIndex;
        job = j;
    }

    @Override
    public void cancel(Exception cause)
    {
        // Acts only while not yet canceled, and takes the buffer down together with this stage.
        if (!canceled)
        {
            super.cancel(cause);
            vfBuffer.stop();
        }
    }

    @Override
    protected void finishProcessing()
    {
    }

    @Override
    protected int getNrOfThreads()
    {
        // A single worker thread handles every element of the queue.
        return 1;
    }

    @Override
    protected String getThreadPoolName()
    {
        return getClass().getName();
    }

    @Override
    protected Throwable process(QueueElement element)
    {
        Image2Process i2p = (Image2Process) element;

        // An element with no matrix adds nothing and is still reported as success.
        if (i2p != null && i2p.getMat() != null)
        {
            Mat filtered = i2p.getMat();
            Image orig = (Image) i2p.getMeta("originalframe");

            int idx = i2p.getFrameIndex();

            CachedFrame cf = new CachedFrame(getContext(), idx, orig,
                                             FxCvTools.getInstance(getContext()).getImage(filtered), i2p
                    .getOutputMultiplyCount());

            // The filtered matrix is released once it has been converted, because the cache keeps
            // only the FX image.
            cvt.release(filtered);
            // A refused frame is reported through the returned Exception, not by throwing.
            if (!vfBuffer.getFramesCache().addFrame(cf))
            {
                return new Exception("vfBuffer.getFramesCache().addFrame(cf)==FALSE");
            }
        }
        return null;
    }
}
