/*
 * Generated-frame processor whose writer factory returns a QpVideoFramesWriteWriterPaletteGen,
 * built from the job, a palette file path, the frame size and the overwrite flag.
 */
package org.op.video.processor;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriterPaletteGen;
import org.opencv.core.Size;

public class GeneratedFrameToVideoProcessorPaletteGen extends GeneratedFrameToVideoProcessor{
	
	/**
	 * Path of the palette file passed to every writer this processor creates; fixed in the
	 * constructor.
	 */
	private final String palFile;

	public GeneratedFrameToVideoProcessorPaletteGen(Job job, IFrameGenerator frameGen, String palfile) {
		super(job, frameGen);
		this.palFile = palfile;
	}

	@Override
	protected QpVideoFramesWriteWriter getFramesWriter( OrderedQueue imgFilterInQ, Size frameSize, boolean overwriteIfExists,
			OutputCodec outCodec) {
		return new QpVideoFramesWriteWriterPaletteGen(imgFilterInQ, job, this.palFile, frameSize, overwriteIfExists);
	}

}
