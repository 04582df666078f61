/*
 * Holds a camera profile and a strength value for removing lens distortion, and supplies the
 * filter chain that applies them: a border crop, the undistortion, then another border crop, each
 * built around this part. reset() disables the part, clears the camera and sets the strength back
 * to 1.0.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.profile.Camera;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyObject;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterBorderCrop;
import org.op.video.filter.FilterUndistort;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartFisheye extends JobPart {

	/////////////////////////////////////////////////////////////////////////////////////
	// Members
	private final NpPropertyObject camera = new NpPropertyObject(jobChange, null);
	/**
	 * Strength 1.0 is both the initial value and the value reset() restores.
	 */
	private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, 1.0);

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public JobPartFisheye(Job job, boolean updateJobThumbnail) {
		super(job, updateJobThumbnail);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Getter & Setter
	public Camera getCamera() {
		return (Camera) camera.get();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Methods

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
		// The border-crop filter is added both before and after the undistortion, so the order of
		// the three entries matters.
		filters.add(new FilterBorderCrop(this, true));
		filters.add(new FilterUndistort(this));
		filters.add(new FilterBorderCrop(this, true));
		return filters;
	}

	public double getStrength() {
		return strength.get();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		this.setEnabled(false);
		setCamera(null);
		setStrength(1.0);
	}

	public void setCamera(Camera camera) {
		this.camera.set(camera);
	}

	public void setStrength(double value) {
		this.strength.set(value);
	}

}
