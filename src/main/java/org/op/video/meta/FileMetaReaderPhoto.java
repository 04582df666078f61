/*
 * Loads a still image's thumbnail through the OpenCV tools and reads its EXIF data, taking it from
 * cache XML when available. It then picks a camera profile for the Job from maker, model, focal
 * length and original size.
 */
package org.op.video.meta;

import java.io.File;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class FileMetaReaderPhoto extends FileMetaReaderBase {

	/**
	 * When true, thumbnails are loaded with loadImageBgra instead of loadImage.
	 */
	public static boolean FORCE_LOAD_BGRA_THUMBNAIL = false;

	public FileMetaReaderPhoto(IContext ctx) {
		super(ctx);
	}

	@Override
	CachedTumbnail getThumbnail(Job j, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) throws Exception {
		Mat m = null;
		if (!FORCE_LOAD_BGRA_THUMBNAIL) {
			m = cvt.loadImage(j.getInputFile().getReadFileName());
		} else {
			m = cvt.loadImageBgra(j.getInputFile().getReadFileName());
		}

		// An empty image throws, so FileMetaReader moves on to the video reader.
		if (cvt.isEmpty(m)) {
			throw new Exception();
		}
		if (m != null) {
			j.getInputFile().setIsImage(true);
			if (cfmw != null)
				cfmw.writeMetaThumbnail(j, m);
			return new CachedTumbnail(m, m.size(), "image");
		}
		return null;
	}

	@Override
	boolean readMeta(Job job, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		try {
			ExifData ed = null;
			boolean fromCache = true;
			if (cfmr != null) {
				String exifxml = cfmr.readMetaTxt(job);
				ed = ExifData.fromXml(getContext(), exifxml);
			}
			// A null result from the cache, or having no cache reader at all, falls back to
			// reading EXIF from the input file.
			if (ed == null) {
				fromCache = false;
				ExifReader er = new ExifReader(getContext(), new File(job.getInputFile().getReadFileName()));
				ed = er.getExifData();
			}
			double focal = ed.getFocal35();
			String camname = ed.getMaker() + " " + ed.getModel();
			CameraLibrary pL = CameraLibrary.getInstance(getContext());
			// Tries the combined maker and model name first, then the model alone; the camera may
			// still be null and is stored as is.
			Camera cam = pL.getCamera(camname, job.getOriginalSize(), focal);
			if (cam == null) {
				camname = ed.getModel();
				cam = pL.getCamera(camname, job.getOriginalSize(), focal);
			}
			job.getJobParts().getFisheye().setCamera(cam);
			job.getInputFile().setCamera(cam);
			job.setMeta(new PhotoInfo(job, ed));
			// Only EXIF read from the file is written back to the cache.
			if (cfmw != null && !fromCache) {
				cfmw.writeMetaTxt(job, ed.getXml(getContext()));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
