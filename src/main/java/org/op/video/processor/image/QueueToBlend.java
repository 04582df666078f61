/*
 * Describes a secondary frame queue to blend over the index range from startIdx up to but not
 * including endIdx, with a linear fade in or out.
 */
package org.op.video.processor.image;

import org.op.tools.threading.pipeline.OrderedQueue;

public class QueueToBlend {

    public static final int BLEND_IN = 1;
    public static final int BLEND_OUT = 2;
    private final OrderedQueue inQ;
    private final int startIdx;
    private final int endIdx;
    private final int mode;

    public QueueToBlend(OrderedQueue q, int fromIndex, int tillIndex, int blendMode) {
        this.inQ = q;
        this.startIdx = fromIndex;
        this.endIdx = tillIndex;
        this.mode = blendMode;
    }

    public float getAlpha(int frameIndex) {
        if (endIdx == startIdx) {
            return 1.0f;
        }
        // Linear across the range: start 10, end 20 and frame 12 give 0.2 for BLEND_IN and 0.8 for
        // any other mode; equal start and end give 1.0. Results are not clamped for indices
        // outside the range.
        float fraction = ((float) (frameIndex) - startIdx) / ((float) endIdx - startIdx);
        if (mode == BLEND_IN) {
            return fraction;
        } else {
            return 1 - fraction;
        }
    }

    int getEndIdx() {
        return endIdx;
    }

    OrderedQueue getInQ() {
        return inQ;
    }

    int getMode() {
        return mode;
    }

    int getStartIdx() {
        return startIdx;
    }
}
