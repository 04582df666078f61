/*
 * Writer whose ffmpeg output is the palettegen filter writing to paletteFile, so the run produces
 * a palette image in place of the normal output.
 */
package org.op.video.processor.ffmpeg;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriterPaletteGen extends QpVideoFramesWriteWriter {

	final String paletteFile;

	public QpVideoFramesWriteWriterPaletteGen(OrderedQueue inQ, Job j, String paletteFile, Size knownFrameSize, boolean overWriteIfExists) {
		super(inQ, j, knownFrameSize, overWriteIfExists);
		this.paletteFile = paletteFile;
	}

	/**
	 * Replaces the base output arguments, so the palette file is the only output target.
	 */
	@Override protected void appendOutputfile(OutPipe op, OutputSettings ops) {
		op.ffmpeg.addArgument("-vf");
		op.ffmpeg.addArgument("palettegen");
		op.ffmpeg.addArgument(paletteFile);
	}

}
