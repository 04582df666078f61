/*
 * Base for pipeline stages that work on OpenCV data; it gives each subclass the context's CvTools
 * instance in cvt, on top of the inherited queue handling.
 */
package org.op.video.processor.ffmpeg;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueProcessor;

/**
 * Queue processor that specifically operates on OpenCv
 */
public abstract class CvQueueProcessor extends QueueProcessor {
  protected final CvTools cvt;

  public CvQueueProcessor(IContext ctx, OrderedQueue inQ) {
    super(ctx, inQ);
    cvt = CvTools.getInstance(ctx);
  }
}
