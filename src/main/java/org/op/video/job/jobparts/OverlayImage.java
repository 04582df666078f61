/*
 * Overlays a stored library image chosen by id at a chosen size. It caches a thumbnail loaded on
 * first use and a map of scaled renderings keyed by size. Changing the id clears both caches and
 * releases the thumbnail. Changing the size clears only the scaled renderings.
 */
package org.op.video.job.jobparts;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.op.opencv.CvTools;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.job.Job;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class OverlayImage extends OverlayBase {

	public static final int						DEFAULT_SIZE	= 256;

	private final NpPropertyInteger				size			= new NpPropertyInteger(jobChange, DEFAULT_SIZE);
	/**
	 * -1 means no image. getThumbnail loads nothing while the id is negative.
	 */
	private final NpPropertyInteger				imageId			= new NpPropertyInteger(jobChange, -1);

	private Mat									thumbnail		= null;
	/**
	 * getScaledImages returns this map itself, and it is emptied whenever the size or image id
	 * changes.
	 */
	private final HashMap<Size, BufferedImage>	scaledImages	= new HashMap<>();

	public OverlayImage(Job j) {
		super(j);
	}

	@Override
	public void copyFrom(OverlayBase oob) {
		// A source that is not an OverlayImage is ignored entirely, including its base settings.
		if ((oob==null) || !(oob instanceof OverlayImage)) {
			return;
		}
		super.copyFrom(oob);
		OverlayImage ft = (OverlayImage) oob;
		setSize(ft.getSize());
		setImageId(ft.getImageId());
	}

	@Override
	public String getDisplayName() {
		// Stays "---" if the library lookup or the name read throws.
		String str = "---";
		try {
			str = StoredImageLibrary.getInstance(getContext()).getImage(getImageId()).getName();
		} catch (Exception ex) {}
		return str;
	}

	public int getImageId() {
		return imageId.get();
	}

	public HashMap<Size, BufferedImage> getScaledImages() {
		return scaledImages;
	}

	public int getSize() {
		return size.get();
	}

	public Mat getThumbnail() {
		if ((thumbnail==null) && (getImageId()>=0)) {
			try {
				Mat fullmat = StoredImageLibrary.getInstance(getContext()).getImage(getImageId()).getImg();
				CvTools cvt = CvTools.getInstance(getContext());
				thumbnail = cvt.resize(fullmat, cvt.fitIn(fullmat.width(), fullmat.height(),60d,40d),true);
			} catch (Exception ex) {
				// After a failure the thumbnail stays null, so the next call tries the load again.
				log(ex);
				thumbnail = null;
			}
		}
		return thumbnail;
	}

	public void setImageId(int wid) {
		// Setting the same id again keeps both caches.
		if (wid!=getImageId()) {
			scaledImages.clear();
			setThumbnail(null);
			imageId.set(wid);
		}
	}

	public void setSize(int s) {
		if (s!=getSize()) {
			scaledImages.clear();
			size.set(s);
		}
	}

	private void setThumbnail(Mat tn) {
		// Releases the previous Mat before dropping the reference.
		CvTools.getInstance(getContext()).release(thumbnail);
		thumbnail = tn;
	}
}
