package org.op.video.processor.ffmpeg.meta;

/**
 * The video part of EncodingAttributes; no video settings are given through it yet.
 */
public class VideoStreamAttributes {
}
