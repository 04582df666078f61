/*
 * Fills a Job with a thumbnail, original size, camera and metadata by trying sources in order: a
 * cached thumbnail from the reader, then the file read as a photo, then the file read as a video.
 * The photo and video readers supply both the thumbnail and the metadata, and they may write what
 * they read back through the cache writer.
 */
package org.op.video.meta;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FileMetaReader extends CvContextOwner {
	/**
	 * When false, a file that cannot be opened as an image is not tried as a video and ends with
	 * no thumbnail.
	 */
	public static boolean ALLOWVIDEO = true;
	public static boolean ALLOWPHOTO = true;

	public FileMetaReader(IContext ctx) {
		super(ctx);
	}

	private CachedTumbnail getCachedThumbnail(Job j, ICachedFileMetaReader cfmr) {
		CachedTumbnail ctn = null;
		if (cfmr != null) {
			ctn = cfmr.readMetaThumbnail(j);
		}
		return ctn;
	}

	/**
	 * The cache's image flag decides which reader parses the metadata; that reader still receives
	 * cfmr and cfmw.
	 */
	private boolean getMetaFromCache(Job j, CachedTumbnail ctn, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		boolean isimg = ctn.isImage();
		j.getInputFile().setIsImage(isimg);
		setThumbnail(j, ctn.mat, ctn.origSize);

		if (isimg)
			return new FileMetaReaderPhoto(getContext()).readMeta(j, cfmr, cfmw);
		else
			return new FileMetaReaderVideo(getContext()).readMeta(j, cfmr, cfmw);
	}

	/**
	 * The photo path runs first. Any exception there, including the empty-image exception from the
	 * photo thumbnail loader, falls through to the video path.
	 */
	private boolean getMetaFromFile(Job j, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		try {
			FileMetaReaderPhoto fmrp = new FileMetaReaderPhoto(getContext());
			CachedTumbnail tn = fmrp.getThumbnail(j, cfmr, cfmw);
			// setThumbnail stores the original size before readMeta runs, and the photo reader's
			// camera lookup depends on that size.
			setThumbnail(j, tn.mat, tn.origSize);
			log("...reading exif");
			boolean meta = fmrp.readMeta(j, cfmr, cfmw);
			j.getInputFile().setIsImage(true);
			return meta;
		} catch (Exception ex) {
			if (!ALLOWVIDEO) {
				j.setThumbnail(null);
				return false;
			}
			j.getInputFile().setIsImage(false);
			try {
				FileMetaReaderVideo fmrv = new FileMetaReaderVideo(getContext());
				CachedTumbnail tn = fmrv.getThumbnail(j, cfmr, cfmw);
				setThumbnail(j, tn.mat, tn.origSize);
				log("...reading video");
				return fmrv.readMeta(j, cfmr, cfmw);
			} catch (Exception ex2) {
				log(ex2);
				j.setThumbnail(null);
				return false;
			}
		}
	}

	/**
	 * The success flag of either path is discarded; callers see the outcome only through the Job.
	 */
	public void readMeta(Job j, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		CachedTumbnail ctn = getCachedThumbnail(j, cfmr);
		if (ctn != null)
			getMetaFromCache(j, ctn, cfmr, cfmw);
		else
			getMetaFromFile(j, cfmr, cfmw);
	}

	/**
	 * Scales the thumbnail to 200 pixels wide, keeping the aspect ratio: a 4000x3000 frame gives
	 * scale 0.05 and a 200x150 thumbnail. An empty Mat clears the thumbnail and leaves the
	 * original size untouched.
	 */
	private void setThumbnail(Job j, Mat origImage, Size origSize) {
		if (origImage == null || origImage.width() == 0 || origImage.height() == 0) {
			j.setThumbnail(null);

		} else {
			int imgw = origImage.width();
			int imgh = origImage.height();
			j.setOriginalSize(origSize);

			float scale = (float) 200.0 / imgw;
			int thumbw = (int) (scale * imgw);
			int thumbh = (int) (scale * imgh);
			Size tsize = new Size(thumbw, thumbh);
			Mat mthumb = cvt.createMat(tsize, origImage.type());
			mthumb = cvt.resize(origImage, tsize);
			j.setThumbnail(mthumb);
		}
	}
}
