/*
 * Uses a video's first frame as its thumbnail and reads stream information, passing the cache
 * reader and writer on to VideoMetaReader. It then sets frame rate, original size and camera on
 * the Job.
 */
package org.op.video.meta;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FileMetaReaderVideo extends FileMetaReaderBase {

	/**
	 * Frame rate used when the stream reports a rate of zero or less.
	 */
	public static final float DEFAULT_FRAMES_UKNOWN = (float) 33.33;

	public FileMetaReaderVideo(IContext ctx) {
		super(ctx);
	}

	@Override
	CachedTumbnail getThumbnail(Job j, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		Mat m = new VideoFrameReader(j).getFirstFrame();
		if (m != null) {
			if (cfmw != null)
				cfmw.writeMetaThumbnail(j, m);
			return new CachedTumbnail(m, m.size(), "video");
		}
		return null;
	}

	@Override
	boolean readMeta(Job job, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		try {
			VideoMetaReader fmp = new VideoMetaReader(getContext());
			// An exception here, or a null result used below, ends in the catch, which logs and
			// returns false.
			VideoInfo mi = fmp.getInfoSilent(job, job.getInputFile().getReadFileName(), cfmr, cfmw);
			log("...video meta (CACHED): " + mi);
			if (mi.getVideo().getFrameRate() <= 0) {
				mi.getVideo().setFrameRate(DEFAULT_FRAMES_UKNOWN);
			}
			Size imageSize = mi.getVideo().getSize();

			// The lookup uses only the frame size, with an empty name and a focal length of zero.
			Camera cam = CameraLibrary.getInstance(getContext()).getCamera("", imageSize, 0.0);
			// A found camera replaces the current one, but a null lookup leaves a camera already
			// on the Job in place.
			if (cam != null || job.getJobParts().getFisheye().getCamera() == null) {
				job.getJobParts().getFisheye().setCamera(cam);
				job.getInputFile().setCamera(cam);
			}
			job.setOriginalSize(imageSize);
			job.setMeta(mi);
			return true;
		} catch (Exception e) {
			log("Cannot read video: " + job.getInputFile().getReadFileName());
			log(e);
			return false;
		}
	}
}
