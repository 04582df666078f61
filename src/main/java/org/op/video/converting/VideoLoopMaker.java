/*
 * Repeats each written output file several times. It writes an ffmpeg concat list that names the
 * file once per repetition, stream-copies the joined result to a new file, and replaces the
 * original with it. When looping is off, the count is 1 and the file is simply copied.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.IContext;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoLoopMaker extends VideoEffectsMaker {

	public VideoLoopMaker(IContext ctx) {
		super(ctx);
	}

	/**
	 * Writes one "file '<path>'" line per repetition, so a loopcount of 3 gives three lines.
	 * Single quotes in the path are escaped as '\'' to match the concat list syntax.
	 */
	private File getFilesListFile(String videoFile, int loopcount) {
		try {
			FileTools ft = getContext().getTools().fileTools;
			File fileslist = ft.createTempFile(getContext().getApp().getAppDesc().folderName, "txt");
			String filesliststr = "";
			for (int i = 0; i < loopcount; i++) {
				filesliststr += "file '" + videoFile.replace("'", "'\\''") + "'" + StringTools.BR;
			}
			ft.writeStringToFile(fileslist, filesliststr);
			return fileslist;
		} catch (Exception ex) {
			// On any failure, null makes makeLoop skip this file.
			log(ex);
			return null;
		}
	}

	
	public void makeLoop(Job j) {
		for (String videoFile : j.getOutputSettings().getWrittenOutputFiles().values()) {
			makeLoop(j, videoFile);
		}
	}

	private void makeLoop(Job j, String videoFile) {
		OutputSettings ops = j.getOutputSettings();
		String outputFile = getOutputFile(videoFile, ops);
		outputFile = getContext().getTools().fileTools.makeSureDoesNotExist(outputFile);
		// With looping off, the count falls back to 1.
		int loopCount = ops.isLoop()?ops.getLoopCount():1;
		File fileslist = getFilesListFile(videoFile, loopCount);
		if(fileslist==null) return;
		
		FfMpegExecutor ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.setLogArguments(true);
		ffmpeg.addArgument("-auto_convert");
		ffmpeg.addArgument("1");
		ffmpeg.addArgument("-f");
		ffmpeg.addArgument("concat");
		// -safe 0 lets the concat demuxer accept the absolute path written in the list.
		ffmpeg.addArgument("-safe");
		ffmpeg.addArgument("0");
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(fileslist.getAbsolutePath());
		ffmpeg.addArgument("-c");
		// -c copy joins the streams without re-encoding.
		ffmpeg.addArgument("copy");
		ffmpeg.addArgument("-y");
		ffmpeg.addArgument(outputFile);
		try {
			ffmpeg.execute(true, "loop");
			ffmpeg.destroy(true);
			// The original is replaced only if execute did not throw; the list file is deleted in
			// every case by the finally block.
			new File(videoFile).delete();
			new File(outputFile).renameTo(new File(videoFile));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ffmpeg.destroy(false);
			fileslist.delete();
		}
	}

}
