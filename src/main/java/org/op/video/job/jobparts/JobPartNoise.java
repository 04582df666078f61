/*
 * Holds the denoising strength, default 3.0, and a multi-frame flag, and contributes one
 * FilterNoiseSingleFrame built around this part. The device field stays at cpu: the constructor,
 * reset() and setDenoiseDevice all leave it as cpu, which in turn keeps isMultiFrames() false.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterNoiseSingleFrame;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartNoise extends JobPart {

	/////////////////////////////////////////////////////////////////////////////////////
	// Static Members
	private static final double DEFAULT_STRENGTH = 3.0;

	/////////////////////////////////////////////////////////////////////////////////////
	// Members
	private String denoiseDevice = null;
	private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, DEFAULT_STRENGTH);
	private final NpPropertyBoolean isMultiFrames = new NpPropertyBoolean(jobChange, false);

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public JobPartNoise(Job job, boolean updateJobThumbnail) {
		super(job, updateJobThumbnail);
		denoiseDevice = "cpu";
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Getter & Setter
	public String getDenoiseDevice() {
		return denoiseDevice;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
		FilterNoiseSingleFrame noiseFilter = new FilterNoiseSingleFrame(this);
		filters.add(noiseFilter);
		return filters;
	}

	public double getStrength() {
		return strength.get();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	public boolean isMultiFrames() {
		// True only when the flag is set and the device is not cpu; since the device is held at
		// cpu, this returns false.
		return isMultiFrames.get() && !this.denoiseDevice.equals("cpu");
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		setStrength(DEFAULT_STRENGTH);
		setDenoiseDevice("cpu");
		setMultiFrames(false);
		this.setEnabled(false);
	}

	public void setDenoiseDevice(String device) {
		setDenoiseDevice(device, true);
	}

	public void setDenoiseDevice(String device, boolean changeJob) {

		// the device is always forced to cpu
		if (!new StringTools(getContext()).equalsStr(this.denoiseDevice, "cpu")) {
			this.denoiseDevice = "cpu";
			if (changeJob) {
				this.job.changed(this.doUpdateJobThumbnail);
			}
		}
	}

	public void setMultiFrames(boolean multiFrames) {
		this.isMultiFrames.set(multiFrames);
	}

	public void setStrength(double value) {
		strength.set(value);
	}

}
