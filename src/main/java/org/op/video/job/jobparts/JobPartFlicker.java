/*
 * Keeps the window and threshold settings for flicker handling on videos, with defaults of 3 and
 * 35 that reset() restores. It contributes no filters of its own; the values are only exposed
 * through the getters.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyInteger;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartFlicker extends JobPart {

	/////////////////////////////////////////////////////////////////////////////////////
	// Static Members
	public static final int DEFAULT_WINDOW = 3;
	public static final int DEFAULT_THRESH = 35;

	/////////////////////////////////////////////////////////////////////////////////////
	// Members
	private final NpPropertyInteger window = new NpPropertyInteger(jobChange, DEFAULT_WINDOW);
	private final NpPropertyInteger threshold = new NpPropertyInteger(jobChange, DEFAULT_THRESH);

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public JobPartFlicker(Job job, boolean updateJobThumbnail) {
		super(job, updateJobThumbnail);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		// An empty list, so enabling this part adds nothing to a filter chain built from
		// getFilters.
		return new ArrayList<FilterBase>();
	}

	public int getThreshold() {
		return threshold.get();
	}

	public int getWindow() {
		return window.get();
	}

	@Override
	public boolean isAvailable() {
		// Offered only for jobs that are not image jobs.
		return !isImageJob();
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		this.setEnabled(false);
		window.set(DEFAULT_WINDOW);
		threshold.set(DEFAULT_THRESH);
	}

	public void setThreshold(int value) {
		threshold.set(value);
	}

	public void setWindow(int value) {
		window.set(value);
	}

}
