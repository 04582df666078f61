package org.op.video.job.codec;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;

/**
 * Base for single-image outputs: never motion, never audio, never processed externally, and no
 * size estimate (always 0).
 */
public abstract class OutputCodecPhoto extends OutputCodec {
	
	@Override
	public boolean canProcessExternally() {
		return false;
	}
	
	@Override
	public boolean isMotionFormat() {
		return false;
	}
	
	@Override
	public long getExpectedOutSize(OutputSettings os) {
		return 0;
	}

	@Override
	public boolean isSizeFixRequired() {
		return false;
	}

	@Override
	public boolean isAudioSupported() {
		return false;
	}

	public abstract void doWrite(Job j, Mat image, String outFileName);
	
	/**
	 * The default is the counter variant of the name. With overwriteIfExists the plain name is
	 * tried first, unless it equals the input's read file name, so the input file is never
	 * deleted. If the delete leaves the file in place, the counter name is used instead.
	 */
	private String getFileName(Job j, boolean overwriteIfExists) {
		final OutputSettings ops = j.getOutputSettings();
		String outFileName = ops.getOutputFile(true);
		if (overwriteIfExists && !ops.getOutputFile(false).equals(j.getInputFile().getReadFileName())) {
			//at first suggested file name is without counter if possible 
			outFileName = ops.getOutputFile(false);
			new File(outFileName).delete();
			if (new File(outFileName).exists()) {
				//as file is still in use add counter by fetching filename with counter
				outFileName = ops.getOutputFile(true);
			}
		}
		
		// The chosen name is recorded and its directory created before any write, so doWrite can
		// assume the folder exists.
		ops.setWrittenOutputFile(ops.getOutCodec().getFileExtension(), outFileName);
		makeDir(j.getContext(), outFileName);

		return outFileName;
	}

	private void makeDir(IContext ctx, String outFileName) {
		outFileName = ctx.getTools().fileTools.getPath(outFileName);
		final File f = new File(outFileName);
		f.mkdirs();
	}
	
	public void write(Image2Process img, boolean overwriteIfExists) {
		Mat image = img.getMat();
		final Job j = img.getJob();
		
		CvTools cvt = CvTools.getInstance(j.getContext());

		// An empty mat is replaced by a copy of the error image, so a file is still produced.
		if (cvt.isEmpty(image)) {
			image = cvt.clone(CvTools.IMGPROCERR);
		}
		
		final OutputSettings ops = j.getOutputSettings();
		
		final String outFileName = getFileName(j, overwriteIfExists);
		// Resize when requested, or when a usable output size differs from the image size. The
		// final size comes from fitIn, applied to the image's own dimensions.
		if (ops.isResize() || (!image.size().equals(ops.getOutSize()) && ops.getOutSize().width >= 1 && ops.getOutSize().height >= 0)) {
			//image size changed, otherwise ignore
			Size newsize = ops.getOutSize();
			
			double imgH = image.height();
			double imgW = image.width();
			newsize = cvt.fitIn(imgW, imgH, newsize.width, newsize.height);
			final Mat resize = cvt.resize(image, newsize);
			// The original mat is released once the resized copy replaces it, so only one of them
			// is kept.
			cvt.release(image);
			image = resize;
		}
		
		doWrite(j, image, outFileName);

		j.getContext().log("finished image export");

		//increment counter
		AppOptionsStore.getInstance(j.getContext()).incrementIntOption(AppOptionsStore.OPT_JOBS_COUNT_P, 1);
	}
	
	/**
	 * writes just the image to a file without further checks on output settings, wont be decoded to check if produced file is ok
	 * @param j the job is needed for context, nametoFile, etc
	 * @param image the image
	 * @param outFileName filename of output
	 * @param params may be null or for jpg e.g. quality 80% ({@link Imgproc#IMWRITE_JPEG_QUALITY}, [80])
	 */
	protected void writeFile(Job j, Mat image, String outFileName, MatOfInt params) {
		
		// At most two attempts, each checked by file existence. A failed attempt is followed by a
		// 500 ms pause, even after the last one. Failure is only logged, never thrown.
		int repeats = 2;
		boolean written = false;
		do {
			CvTools cvt = CvTools.getInstance(j.getContext());
			if (params != null) {
				cvt.imwrite(outFileName, image, params);
			} else {
				cvt.imwrite(outFileName, image);
			}
			repeats--;
			if (!new File(outFileName).exists()) {
				written = false;
				j.getContext().log("File not written: " + outFileName);
				if (repeats > 0) {
					j.getContext().log("-> repeating");
				} else {
					j.getContext().log("-> giving up");
				}
				j.getContext().getTools().threadTools.sleep(500);
			} else {
				written = true;
			}
		} while ((!written) && repeats > 0);
	}

}
