/*
 * Manages an overlay image, taken either from a frame of the job's video or from an image file,
 * together with a float mask kept in the job's additional data, and passes both to a
 * FilterMaskedOverlay. loadOverlay reads the overlay, and checkOverlayData resizes or drops it so
 * it matches the job's original size. hasValidData then confirms the overlay fits and, when the
 * mask length differs from the overlay's pixel count, builds a resized mask in a cache keyed by
 * size. The setters clear that cache so resized data is rebuilt, and parts created for a cut
 * section ignore the overlay and mask setters and never report enabled.
 */
package org.op.video.job.jobparts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterMaskedOverlay;
import org.op.video.filter.MaskMakerCv;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class JobPartMaskedOverlay extends JobPart {

	/////////////////////////////////////////////////////////////////////////////////////
	// Helper Class
	public class ResizeCache {
		/**
		 * Holds per-size copies of the overlay and mask; setResizedOverlay and clear release the
		 * held Mat before replacing or dropping it.
		 */
		private Mat resizedOverlay = null;
		private float[] resizedMask = null;

		public void clear() {
			resizedMask = null;
			cvt.release(resizedOverlay);
			resizedOverlay = null;
		}

		public float[] getResizedMask() {
			return resizedMask;
		}

		public Mat getResizedOverlay() {
			return resizedOverlay;
		}

		public void setResizedMask(float[] resizedMask) {
			this.resizedMask = resizedMask;
		}

		public void setResizedOverlay(Mat resizedOverlay) {
			cvt.release(this.resizedOverlay);
			this.resizedOverlay = resizedOverlay;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Static Members
	public static boolean IS_USED_BY_APP = false;
	private static final int DEFAULT_FRAME_INDEX = 0;
	private static final String DEFAULT_FRAME_FILE = "";
	/**
	 * Upper bound in pixels for each side of the intermediate mask built in addResizedMaskToCache.
	 */
	public static final int MAX_MASK_SIZE = 1000;

	/////////////////////////////////////////////////////////////////////////////////////
	// Members
	private final HashMap<Size, ResizeCache> resizeCache = new HashMap<>();
	private Mat overlay;
	private int overlayFromVideoFrameIndex = DEFAULT_FRAME_INDEX;
	private String overlayFromFile = DEFAULT_FRAME_FILE;
	/**
	 * Fixed at construction; a cut-section part ignores the overlay and mask setters and
	 * loadOverlay.
	 */
	private final boolean isForCutSection;

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public JobPartMaskedOverlay(Job job, boolean forCutSection) {
		super(job, false);

		// Assigned before reset(), because reset calls setOverlayFromVideoFrameIndex, which checks
		// this flag.
		this.isForCutSection = forCutSection;

		reset();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Getter & Setter
	public float[] getMask() {
		// The mask is read from the job's additional data on each call rather than stored in this
		// part.
		return job.getAdditionalData().getOverlayMask();
	}


	public Mat getOverlay() {
		return overlay;
	}

	public String getOverlayFromFile() {
		return overlayFromFile;
	}

	public int getOverlayFromVideoFrameIndex() {
		return overlayFromVideoFrameIndex;
	}

	public ResizeCache getResizeCache(Size s) {
		// Creates an empty cache entry the first time a size is requested.
		if (!resizeCache.containsKey(s))
			resizeCache.put(s, new ResizeCache());

		return resizeCache.get(s);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	private void addResizedMaskToCache(Size size) {

		MaskMakerCv mm = new MaskMakerCv(getContext());

		// calculating a more reasonable mask size
		Size s = cvt.fitIn(size.width, size.height, MAX_MASK_SIZE, MAX_MASK_SIZE);
		Mat maskMat = mm.getMask(getMask(), (int) s.width, (int) s.height);
		Mat resizedMat = cvt.resize(maskMat, size);
		cvt.release(maskMat);

		float[] resizeMask = mm.getMask(resizedMat);
		ResizeCache rc = new ResizeCache();
		rc.setResizedMask(resizeMask);
		rc.setResizedOverlay(overlay);
		resizeCache.put(size, rc);
		cvt.release(resizedMat);
	}

	private void checkOverlayData() {
		if (overlay != null && this.job.getOriginalSize() != null) {
			int deltaw = Math.abs(overlay.width() - (int) job.getOriginalSize().width);
			int deltah = Math.abs(overlay.height() - (int) job.getOriginalSize().height);
			// Example: for an original size of 1920x1080 the limit is min(54, 96) = 54, so a
			// 1900x1070 overlay (deltas 20 and 10) is resized, while a 1280x720 overlay is
			// released and dropped.
			if (deltaw != 0 || deltah != 0) {
				// small deviations (below 5%) are resized, larger ones discard the overlay
				int onepct = (int) Math.min(0.05 * this.job.getOriginalSize().height,
						0.05 * this.job.getOriginalSize().width);
				if (deltaw < onepct && deltah < onepct) {
					// resize to expected size
					Mat resized = cvt.resize(overlay, this.job.getOriginalSize());
					cvt.release(overlay);
					overlay = resized;
				} else {
					cvt.release(overlay);
					overlay = null;
				}
			}
		}
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
		filters.add(new FilterMaskedOverlay(this));
		return filters;
	}

	public boolean hasValidData() {
		// The overlay check runs first; hasValidDataMask reads overlay.size(), which needs a
		// non-null overlay.
		return hasValidDataOverlay() && hasValidDataMask();
	}

	private boolean hasValidDataMask() {

		if (getMask() == null || getMask().length == 0) {
			return false;
		}

		// resized already?
		ResizeCache rCache = this.resizeCache.get(overlay.size());
		// Once a resized mask is cached for the overlay size, the mask counts as valid without
		// checking its length again.
		if (rCache != null && rCache.getResizedMask() != null) {
			return true;
		}

		// wrong size ?
		if (getMask().length != (overlay.height() * overlay.width())) {
			this.addResizedMaskToCache(overlay.size());
		}

		return true;
	}

	private boolean hasValidDataOverlay() {
		boolean b = this.overlay != null && this.job.getOriginalSize() != null && this.overlay.width() == (int) job.getOriginalSize().width
				&& this.overlay.height() == (int) job.getOriginalSize().height;
		return b;
	}

	@Override
	public boolean isAvailable() {
		return !isImageJob();
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && IS_USED_BY_APP && !isForCutSection;
	}

	public void loadOverlay() {

		if (isForCutSection) {
			return;
		}

		if (!IS_USED_BY_APP) {
			return;
		}

		// A negative index means no frame is requested, for example after a file was selected; then
		// that file is loaded.
		if (overlayFromVideoFrameIndex >= 0) {
			VideoFrameReader vfr = new VideoFrameReader(this.job);
			// Converts the frame index to milliseconds; for example, frame 50 at 25 fps gives 2000
			// ms, formatted as a time string for the frame reader.
			int startMs = (int) (overlayFromVideoFrameIndex / job.getFps() * 1000.0);
			String startTime = new StringTools(getContext()).getMsToTimeString(startMs);
			this.overlay = vfr.getFrame(startTime);

			checkOverlayData();
		} else if (new File(String.valueOf(overlayFromFile)).exists()) {
			this.overlay = cvt.loadImage(overlayFromFile);
			checkOverlayData();
		}
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {

		// Clears cached resized data and the overlay source; the frame index goes back to 0
		// through the setter, which does nothing for cut-section parts.
		resizeCache.clear();

		this.overlay = null;
		this.overlayFromFile = DEFAULT_FRAME_FILE;

		this.setOverlayFromVideoFrameIndex(DEFAULT_FRAME_INDEX);

		this.setEnabled(false);

		// explicitly don't set video to 'changed'
		this.job.changed(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public void setMask(float[] mask, boolean triggerChanged) {

		if (isForCutSection)
			return;

		// Cached resized masks came from the old mask, so they are dropped.
		resizeCache.clear();

		// Store in job data
		synchronized (this.job.getSyncWriteData()) {
			// The write runs under the job's write-sync object, and triggerChanged is passed on
			// unchanged.
			this.job.getAdditionalData().setOverlayMask(mask, triggerChanged);
		}
	}

	public void setOverlayFromFile(String overlayFromFile) {

		if (isForCutSection) {
			return;
		}

		resizeCache.clear();

		this.overlayFromFile = overlayFromFile;
		// Only an existing path switches the source to the file by setting the index to -1; a
		// missing path is stored, but the frame request stays.
		if (new File(String.valueOf(overlayFromFile)).exists()) {
			// reset any frame requests
			overlayFromVideoFrameIndex = -1;
		}

		// explicitly don't set video to 'changed'
		this.job.changed(false);
	}

	/**
	 * sets the index of the frame to be used as overlay
	 *
	 * @param frame index of the video frame, negative for none
	 */
	public void setOverlayFromVideoFrameIndex(int frame) {

		if (isForCutSection) {
			return;
		}

		// Nothing is done when the index is unchanged and the current overlay already matches the
		// original size.
		if (overlayFromVideoFrameIndex != frame || hasValidDataOverlay() == false) {

			resizeCache.clear();

			overlayFromVideoFrameIndex = frame;
			// A non-negative frame clears the file path; a negative frame keeps it, so loadOverlay
			// falls back to the file.
			if (overlayFromVideoFrameIndex >= 0) {
				// reset any image request
				this.overlayFromFile = DEFAULT_FRAME_FILE;
			}

			// explicitly don't set video to 'changed'
			this.job.changed(false);
		}
	}

}
