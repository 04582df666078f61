/*
 * Transcodes a video with ffmpeg into a temporary .mov file, using MJPEG at quality scale 1, the
 * finest. getProxyVideo makes the temp path with the app's folder name and calls convert, which
 * runs ffmpeg synchronously. An IOException is printed and rethrown unchecked, and the executor is
 * destroyed in every case.
 */
package org.op.video.converting;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoProxyMaker extends ContextOwner {

	public VideoProxyMaker(IContext ctx) {
		super(ctx);
	}

	private void convert(String fileName,String proxyFile ) {
		FfMpegExecutor  ffmpeg;
		ffmpeg = FfMpegExecutor.create(getContext());
		
		
		ffmpeg.setLogArguments(true);
		
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(fileName);
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("mjpeg");

		ffmpeg.addArgument("-qscale:v");
		ffmpeg.addArgument("1");
		
		ffmpeg.addArgument("-y");
		
		ffmpeg.addArgument(proxyFile);
		
		try {
			ffmpeg.execute(true,"proxy");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} finally {
			ffmpeg.destroy(true);
		}

	}

	/**
	 * Returns the temp path; throws UncheckedIOException when ffmpeg fails.
	 */
	public String getProxyVideo(String filename) {

		String proxyFile = this.getContext().getTools().fileTools.createTempFile(this.getContext().getApp().getAppDesc().folderName,"mov").getAbsolutePath();
		
		convert(filename, proxyFile);
		
		return proxyFile;
	}
	
}
