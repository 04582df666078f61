/*
 * Single-thread pipeline stage that forwards every frame and blends some of them first. A frame is
 * blended when its output multiply count is above zero and a registered QueueToBlend range covers
 * its index. QueueToBlend supplies the index range, the alpha and the queue of frames to mix in.
 */
package org.op.video.processor.image;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class QueueBlender extends QueueProcessor {

    private final List<QueueToBlend> blendQueues = new ArrayList<QueueToBlend>();

    public QueueBlender(IContext ctx, OrderedQueue inQ) {
        super(ctx, inQ);
    }

    public void addQueueToBlend(QueueToBlend q) {
        blendQueues.add(q);
    }

    protected void blend(Image2Process i2p) {
        System.out.println("QueueBlender.blend() never used/tested.");
        // The lookup picks the first registered queue with start <= index < end, so earlier
        // registrations win when ranges overlap.
        int frameIndex = i2p.getFrameIndex();
        QueueToBlend q = getQueueToBlend(frameIndex);

        if (q != null) {

            float alpha = q.getAlpha(frameIndex);
            // One element is taken from the secondary queue even when alpha is 0; a null result
            // skips blending.
            Image2Process i2pb = (Image2Process) q.getInQ().poll();

            if (alpha > 0 && i2pb != null) {
                Mat m1 = i2p.getMat();
                Mat m2 = i2pb.getMat();

                ImageBlending ib = new ImageBlending();
                ib.normal(m1, null, m2, alpha, null);
            }
        }
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        return 1;
    }

    private QueueToBlend getQueueToBlend(int frameIndex) {
        for (QueueToBlend qtb : blendQueues) {
            if (qtb.getStartIdx() <= frameIndex && qtb.getEndIdx() > frameIndex) {
                return qtb;
            }
        }
        return null;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected Throwable process(QueueElement element) {
        try {
            Image2Process i2p = (Image2Process) element;

            // If blending throws, the exception is returned and the frame is not forwarded.
            if (i2p.getOutputMultiplyCount() > 0) {
                this.blend(i2p);
            }
            addToOutQueue(i2p);
            return null;
        } catch (Exception ex) {
            log(ex);
            return ex;
        }
    }

}
