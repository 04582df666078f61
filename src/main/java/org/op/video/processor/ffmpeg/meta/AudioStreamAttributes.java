package org.op.video.processor.ffmpeg.meta;

/**
 * The audio part of EncodingAttributes; no audio settings are given through it yet.
 */
public class AudioStreamAttributes {
}
