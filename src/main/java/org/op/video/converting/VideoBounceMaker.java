/*
 * Turns each output file written for a job into a clip that plays forward and then backward. Each
 * result goes to a separate file, which then replaces the original. The filter graph depends on
 * the case: a palette-based graph when a palette file is given, otherwise graphs for apng, for
 * webp, or for generic video with optional reversed audio. Target paths and codecs come from the
 * VideoEffectsMaker helpers.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecApng;
import org.op.video.job.codec.CodecGif;
import org.op.video.job.codec.CodecWebp;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoBounceMaker extends VideoEffectsMaker {

	public VideoBounceMaker(IContext ctx) {
		super(ctx);
	}

	public void makeBounce(Job j) {
		makeBounce(j, null);
	}

	public void makeBounce(Job j, String palFile) {
		// On success the original is deleted and the new file takes its name; the results of
		// delete and renameTo are not checked.
		for (String videoFile : j.getOutputSettings().getWrittenOutputFiles().values()) {
			String outfile = makeBounce(j, videoFile, palFile);
			if (outfile != null) {
				new File(videoFile).delete();
				new File(outfile).renameTo(new File(videoFile));
			}
		}
	}

	private String makeBounce(Job j, String videoFile, String palFile) {
		OutputSettings ops = j.getOutputSettings();
		// The target is made unique, so the new file never overwrites the file it reads.
		String outputFile = getOutputFile(videoFile, ops);
		outputFile = getContext().getTools().fileTools.makeSureDoesNotExist(outputFile);
		FfMpegExecutor ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.setLogArguments(true);
		boolean isapng = getContext().getTools().fileTools.getExtension(videoFile)
				.equalsIgnoreCase(new CodecApng().getFileExtension());
		// For apng, the format and frame rate are given before -i, because ffmpeg applies them to
		// the input that follows.
		if (isapng) {
			ffmpeg.addArgument("-f");
			ffmpeg.addArgument("apng");
			ffmpeg.addArgument("-r");
			ffmpeg.addArgument("" + j.getOutputSettings().getOutFps());
		}
		// Unlike the apng check, the webp check looks at the target file's extension, not the
		// source's.
		boolean iswebp = getContext().getTools().fileTools.getExtension(outputFile)
				.equalsIgnoreCase(new CodecWebp().getFileExtension());
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(videoFile);
		// The palette goes in as the second input. The clip is reversed, joined after the forward
		// copy, and mapped through paletteuse. The cast below throws if the job's output codec is
		// not CodecGif.
		if (palFile != null) {
			ffmpeg.addArgument("-i");
			ffmpeg.addArgument(palFile);
			ffmpeg.addArgument("-filter_complex");
			ffmpeg.addArgument(
					"[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [x];[x][1:v] paletteuse[v]");
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[v]");
			CodecGif codecGif = (CodecGif) ops.getOutCodec();
			codecGif.putVideoParams(ffmpeg, j);
		} else if (isapng) {
			ffmpeg.addArgument("-filter_complex");
			ffmpeg.addArgument("[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]");
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[v]");
			CodecApng codec = (CodecApng) ops.getOutCodec();
			codec.putVideoParams(ffmpeg, j);
		} else if (iswebp) {
			ffmpeg.addArgument("-filter_complex");
			ffmpeg.addArgument("[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]");
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[v]");
			CodecWebp codec = (CodecWebp) ops.getOutCodec();
			codec.putVideoParams(ffmpeg, j);
		} else {
			ffmpeg.addArgument("-filter_complex");
			// Audio is kept only if the source has audio, the job does not remove it, and it is
			// decodable; it is then reversed with areverse and joined along with the video.
			boolean hasaudio = j.getVideoInfo().getAudio() != null
					&& !j.getOutputSettings().isRemoveAudio()
					&& j.getVideoInfo().getAudio().isDecodable();
			if (hasaudio) {
				ffmpeg.addArgument(
						"[0:v]reverse,fifo[rv];[0:a]areverse[ra];[0:v][0:a][rv] [ra]concat=n=2:v=1:a=1 [v] [a]");
			 } else {
				ffmpeg.addArgument("[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]");
			 }
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[v]");
			if (hasaudio) {
				ffmpeg.addArgument("-map");
				ffmpeg.addArgument("[a]");
			}
			// The codec is chosen by the written file's extension, so each of several outputs
			// keeps its own codec.
			OutputCodecVideo ocv = getOutputCodec(videoFile, ops);
			ocv.putVideoParams(ffmpeg, j);
		}
		ffmpeg.addArgument("-y");
		ffmpeg.addArgument(outputFile);
		try {
			ffmpeg.execute(true, "bounce");
			// A path is returned only after execute succeeds; on IOException, null makes the
			// caller leave the original file alone.
			return outputFile;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ffmpeg.destroy(true);
		}
		return null;
	}
}
