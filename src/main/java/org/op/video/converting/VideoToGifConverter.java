/*
 * Turns a job's already written video into a GIF in two ffmpeg passes: palettegen first writes a
 * palette to a temporary PNG, then paletteuse renders the video with it. convert always uses
 * bounce mode, which appends the reversed video after the original so the GIF plays forward, then
 * backward. The gifFailed field carries the second pass's outcome back to convertToGif, which
 * keeps the source video on failure; it is reset on each call, so one instance should not run two
 * conversions at once.
 */
package org.op.video.converting;

import java.io.File;
import java.io.IOException;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecGif;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoToGifConverter extends ContextOwner  {

	private boolean gifFailed;


	public VideoToGifConverter(IContext ctx) {
		super(ctx);
	}



	/**
	 * A fixed two-second pause separates the palette pass from the gif pass; bounce is always true
	 * from here.
	 */
	private void convert(Job j,String videoFile, String palFile) {
		
		generatePalette(videoFile,palFile);
		
		getContext().getTools().threadTools.sleep(2000);
		createGifWithPalette(j,videoFile,palFile,true);
	}
	
	/**
	 * Consumes the job's already written video. The palette is deleted afterwards; the video only
	 * if the gif run did not throw an IOException.
	 */
	public void convertToGif(Job j) {

		//change output codec to optimize to gif
		j.getOutputSettings().setOutCodec(new CodecGif());

		
		// Reads the file that the earlier video run recorded with setWrittenOutputFile.
		String videoFile =	j.getOutputSettings().getWrittenOutputFile();

		String palFile = getContext().getTools().fileTools.createTempFile(this.getContext().getApp().getAppDesc().folderName,"png").getAbsolutePath();
						
		gifFailed = false;
		convert(j, videoFile,palFile);
		
		new File(palFile).delete();
		if (!gifFailed) {
			new File(videoFile).delete();
		}

	}


	private void createGifWithPalette(Job j,String videoFile, String palFile,  boolean bounce) {
		
		OutputSettings ops = j.getOutputSettings();
		
		double fps =ops.getEffectiveOutFps();
		String fpsStr = new StringTools(getContext()).toString(fps, 2);

		FfMpegExecutor  ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.setLogArguments(true);
		
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(videoFile);
		
		ffmpeg.addArgument("-i");
			
		ffmpeg.addArgument(palFile);
		
		if(bounce) {
			//use palette
			ffmpeg.addArgument("-filter_complex");
			// Stream 0 is reversed, buffered by fifo, appended after itself and passed through the
			// palette from input 1, so a 3 s clip yields a 6 s GIF.
			ffmpeg.addArgument("[0:v]"
					+"reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]; [v][1:v] paletteuse [x]");
			
			ffmpeg.addArgument("-map");
			ffmpeg.addArgument("[x]");
		}else {
			ffmpeg.addArgument("-lavfi");
			ffmpeg.addArgument("[v] fps= "+ fpsStr+"[x]; [x][1:v] paletteuse");
		}

		ffmpeg.addArgument("-y");
		ffmpeg.addArgument(ops.getOutputFile(true));

		
		
		try {
			ffmpeg.execute(true,"gif");
		} catch (IOException e) {
			// Marks the failure so that convertToGif keeps the source video.
			gifFailed = true;
			e.printStackTrace();
		} finally {
			ffmpeg.destroy(true);
		}
	}

	private void generatePalette(String videoFile,String palFile) {
		FfMpegExecutor  ffmpeg;
		ffmpeg = FfMpegExecutor.create(getContext());
		
		
		ffmpeg.setLogArguments(true);
		
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(videoFile);
		ffmpeg.addArgument("-vf");
		ffmpeg.addArgument("palettegen");
		
		ffmpeg.addArgument(palFile);
		try {
			ffmpeg.execute(true,"gif");
		} catch (IOException e) {
			// Errors are only printed, so createGifWithPalette still runs with whatever palette
			// file exists.
			e.printStackTrace();
		} finally {
			ffmpeg.destroy(true);
		}

	}
	
}
