/*
 * Variant of VideoProcessor whose pipeline ends in a QpVideoFramesWriteWriterPaletteGen built with
 * palFile; the rest of process is inherited unchanged.
 */
package org.op.video.processor;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriterPaletteGen;
import org.opencv.core.Size;

public class VideoProcessorPaletteGen extends VideoProcessor {
  private final String palFile;
  
  public VideoProcessorPaletteGen(Job job, String palfile) {
    super(job);    
    palFile = palfile;
  }

  /**
   * Ignores outCodec, so the image-sequence choice of the base getFramesWriter never applies here.
   */
  @Override
  protected QpVideoFramesWriteWriter getFramesWriter(OrderedQueue imgFilterInQ, Size frameSize, boolean overwriteIfExists, OutputCodec outCodec) {
    return new QpVideoFramesWriteWriterPaletteGen(imgFilterInQ, job, palFile, frameSize, overwriteIfExists);
  }
}
