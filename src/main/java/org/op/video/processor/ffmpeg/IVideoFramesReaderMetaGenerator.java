/*
 * Callback contract that receives a frame's Image2Process together with an untyped meta object.
 */
package org.op.video.processor.ffmpeg;

import org.op.video.processor.Image2Process;

public interface IVideoFramesReaderMetaGenerator {
  public void generateMeta(Image2Process img2pc, Object meta);
}
