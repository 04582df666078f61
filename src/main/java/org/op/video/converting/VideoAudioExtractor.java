/*
 * Builds and runs a blocking ffmpeg command that reads the job's input file and writes its audio
 * to a given file. Subclasses supply the audio-format arguments and report the matching file
 * extension.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.ContextOwner;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public abstract class VideoAudioExtractor extends ContextOwner {
	
	protected final Job job;

	public VideoAudioExtractor(Job j) {
		super(j.getContext());
		this.job = j;
	}

	protected abstract void appendAudioFormat(FfMpegExecutor ffmpeg);

	public void extractAudio(File file) {
		FfMpegExecutor ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.setLogArguments(true);
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(job.getInputFile().getReadFileName());
		// Subclass arguments come after the input and before the output path, so ffmpeg applies
		// them to the output.
		appendAudioFormat(ffmpeg);
		ffmpeg.addArgument("-y");
		ffmpeg.addArgument(file.getAbsolutePath());
		try {
			ffmpeg.execute(true, "audioextract");
		} catch (IOException e) {
			// Failures are only logged, so the caller cannot tell whether the file was written.
			log(e);
		} finally {
			ffmpeg.destroy(true);
		}
	}

	public abstract String getExtension();

}
