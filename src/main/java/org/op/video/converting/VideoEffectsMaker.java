/*
 * Shared helpers that map a file already written for a job to the output codec and target path
 * with the same extension.
 */
package org.op.video.converting;

import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;

public abstract class VideoEffectsMaker extends ContextOwner {
	public VideoEffectsMaker(IContext ctx) {
		super(ctx);
	}

	/**
	 * Returns the first configured codec whose extension matches the file's extension, ignoring
	 * case. Otherwise it falls back to the default output codec, and either result is cast to
	 * OutputCodecVideo.
	 */
	protected OutputCodecVideo getOutputCodec(String writtenFile, OutputSettings ops) {
		for (OutputCodec oc : ops.getOutCodecs()) {
			if (oc.getFileExtension()
					.equalsIgnoreCase(getContext().getTools().fileTools.getExtension(writtenFile))) {
				return (OutputCodecVideo) oc;
			}
		}
		return (OutputCodecVideo) ops.getOutCodec();
	}

	protected String getOutputFile(String writtenFile, OutputSettings ops) {
		// Starts with the default output path and switches to the first output path whose
		// extension matches. For example, a written "clip.GIF" picks "out.gif".
		String outputFile = ops.getOutputFile(true);
		List<String> outputFiles = ops.getOutputFiles(true);
		for (String of : outputFiles) {
			if (getContext().getTools().fileTools.getExtension(writtenFile)
					.equalsIgnoreCase(getContext().getTools().fileTools.getExtension(of))) {
				outputFile = of;
				break;
			}
		}
		return outputFile;
	}
}
