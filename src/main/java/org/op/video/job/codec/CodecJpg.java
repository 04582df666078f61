/*
 * Writes a single image as JPEG at the chosen quality. It then copies EXIF from the input file and
 * adds IPTC fields when output metadata is enabled and has data. Metadata errors are logged
 * through the job's context instead of failing the write, and the OpenCV parameter Mat is released
 * in the finally block.
 */
package org.op.video.job.codec;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.meta.FileIptcWriter;
import org.op.video.meta.SanselanWriter;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;

public class CodecJpg extends OutputCodecPhoto {
	private boolean copyExif = true;

	@Override
	public boolean canChooseQuality() {return true;}
	@Override
	public void doWrite(final Job job, final Mat image, final String outFileName) {
		final SanselanWriter sw = new SanselanWriter(job.getContext());
			// The codec's quality setting is passed directly as the OpenCV JPEG quality value.
			final MatOfInt params = new MatOfInt(new int[]{org.opencv.imgcodecs.Imgcodecs.IMWRITE_JPEG_QUALITY, this.getQuality(), 0});
			writeFile(job,image, outFileName, params);
			// This runs after the image is on disk, because EXIF and IPTC are written into the
			// output file itself.
			try {
				File inFile = new File(job.getInputFile().getReadFileName());
				File outFile = new File(outFileName);
				if (copyExif) {
					sw.copyExifMetadata(inFile, outFile, true);
				}
				OutputMeta meta = job.getOutputSettings().getMeta();
				// IPTC is written only when metadata is both enabled and holds data.
				if (meta.isEnabled() && meta.hasData()) {
					new FileIptcWriter(job.getContext()).saveIptcMeta(outFile, meta);
				}
			} catch (Exception e) {
				job.getContext().log(e);
			} finally {
				CvTools.getInstance(job.getContext()).release(params);
			}
	}
	@Override
	public String getDisplayName() {return "JPG";}

	@Override
	public String getFileExtension() {return "jpg";}

	/**
	 * Package-private, so only code in this package can turn off EXIF copying.
	 */
	void setCopyExif(boolean copyExif) {
		this.copyExif = copyExif;
	}
}
