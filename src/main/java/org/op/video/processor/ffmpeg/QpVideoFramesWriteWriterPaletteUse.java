/*
 * Writer that adds paletteFile as an extra ffmpeg input and applies it with the paletteuse filter
 * after resampling the video to the output frame rate.
 */
package org.op.video.processor.ffmpeg;

import java.util.List;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriterPaletteUse extends QpVideoFramesWriteWriter {

	final String paletteFile;

	public QpVideoFramesWriteWriterPaletteUse(OrderedQueue inQ, Job j, String paletteFile, Size knownFrameSize, boolean overwriteIfExists) {
		super(inQ, j, knownFrameSize, overwriteIfExists);
		this.paletteFile = paletteFile;
	}

	@Override protected void appendPaletteInput(FfMpegExecutor ff) {
		ff.addArgument("-i");
		ff.addArgument(paletteFile);
	}

	@Override protected void appendPaletteUsage(FfMpegExecutor ff, String fpsStr, List<CutSection> inputStreams, int audioStreams) {
		ff.addArgument("-lavfi");
		// ffmpeg numbers its inputs from 0 in -i order. With 2 input streams and 1 audio stream
		// this gives "[3:v] fps= ...[x]; [x][4:v] paletteuse".
		ff.addArgument("[" + (inputStreams.size() + audioStreams) + ":v] fps= " + fpsStr + "[x]; [x][" + (inputStreams.size() + audioStreams + 1) + ":v] paletteuse");
	}
}
