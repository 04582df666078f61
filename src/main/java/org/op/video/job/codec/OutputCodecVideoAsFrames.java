package org.op.video.job.codec;

import java.io.File;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;

/**
 * Writes a video as one image per frame through the photo codec from getCodec. Extension and
 * quality choice come from that codec. No audio, no ffmpeg parameters and a bitrate of 0.
 */
public abstract class OutputCodecVideoAsFrames extends OutputCodecVideo {

	protected abstract OutputCodecPhoto getCodec();

	@Override
	public String getFileExtension() {
		return getCodec().getFileExtension();
	}

	@Override
	public boolean isOutputAsIndividualFrames() {
		return true;
	}

	@Override
	public boolean isVideoAsFrames() {
		return true;
	}
	
	@Override
	public long getExpectedOutSize(final OutputSettings os) {
		return 0;
	}

	@Override
	public boolean canProcessExternally() {
		return false;
	}

	public String write(Job j, Mat mat, boolean overwrite, int index) {
		final CvTools cvt = CvTools.getInstance(j.getContext());
		// Same fallback as for photos: an empty frame becomes a copy of the error image.
		if (cvt.isEmpty(mat)) {
			mat = cvt.clone(CvTools.IMGPROCERR);
		}
		String filename = getFileName(j, mat, overwrite, index);
		// getCodec is called for every frame.
		getCodec().doWrite(j, mat, filename);
		return filename;
	}
	
	/**
	 * called after all frames are converted, can be used i.e. to create vid file from images
	 * @param writtenFiles the filenames of the converted frames in order
	 * @param j the job
	 */
	public void postProcess(final List<String> writtenFiles, Job j) {
		// do nothing
	}
	
	private String getFileName(final Job j, final Mat mat, final boolean overwriteIfExists, final int index) {
		final OutputSettings ops = j.getOutputSettings();
		// The frame index is appended after a space, so each counter name carries its frame
		// number. The overwrite branch follows the same plain-name, delete and fallback rule as
		// OutputCodecPhoto.
		final String frameSuffix = " "+new StringTools(j.getContext()).toString(index, 5);
		String outFileName = ops.getOutputFile(true, frameSuffix);
		if (overwriteIfExists && !ops.getOutputFile(false).equals(j.getInputFile().getReadFileName())) {
			//at first suggested file name is without counter if possible 
			outFileName = ops.getOutputFile(false, frameSuffix);
		    new File(outFileName).delete();
		    if (new File(outFileName).exists()) {
		        //as file is still in use add counter by fetching filename with counter
		        outFileName = ops.getOutputFile(true, frameSuffix);
		    }
		}
		
		ops.setWrittenOutputFile(ops.getOutCodec().getFileExtension(), outFileName);
		makeDir(j.getContext(), outFileName);

		return outFileName;
	}

	private void makeDir(final IContext ctx, String outFileName) {
		outFileName = ctx.getTools().fileTools.getPath(outFileName);
		final File f = new File(outFileName);
		f.mkdirs();
	}

	@Override
	public IFrameEncoder getFrameEncoder() {
		// No frame encoder, so isRawVideoOutput is false for frame output.
		return null;
	}

	@Override
	public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {
		// do nothing
	}

	@Override
	public void putAudioParams(FfMpegExecutor ffmpeg, Job j) {
		// do nothing
	}

	@Override
	public boolean canChooseQuality() {
		return getCodec().canChooseQuality();
	}

	@Override
	protected int getBitratePerSecond(int width, int height, float fps) {
		return 0;
	}

	@Override
	public int getOutputBitratePerSecond(Job j) {
		return 0;
	}

	@Override
	public boolean isAudioSupported() {
		return false;
	}

	@Override
	public boolean isNonDecodableAudioCopySupported() {
		return false;
	}

}
