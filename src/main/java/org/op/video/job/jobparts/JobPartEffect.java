/*
 * Stores the settings of an image effect (its name, an opacity and an integer blend mode) as job
 * properties, and contributes one FilterEffect that reads them through this part's getters.
 * reset() disables the part and puts each property back to its default.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyString;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterEffect;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartEffect extends JobPart {

	/////////////////////////////////////////////////////////////////////////////////////
	// Static Members
	private static final double DEFAULT_OPACITY = 1.0;

	/////////////////////////////////////////////////////////////////////////////////////
	// Members
	private final NpPropertyString effectName = new NpPropertyString(jobChange, null);
	private final NpPropertyDouble opacity = new NpPropertyDouble(jobChange, DEFAULT_OPACITY);
	/**
	 * Blend mode 0 is the initial value and the one restored by reset().
	 */
	private final NpPropertyInteger blendMode = new NpPropertyInteger(jobChange, 0);

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public JobPartEffect(Job job, boolean updateJobThumbnail) {
		super(job, updateJobThumbnail);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Getter & Setter
	public NpPropertyString effectNameProperty() {
		// Returns the property object itself rather than its value, so callers can work with the
		// property directly.
		return effectName;
	}

	public int getBlendMode() {
		return blendMode.get();
	}

	public String getEffectName() {
		return effectName.get();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		ArrayList<FilterBase> filters = new ArrayList<FilterBase>();
		FilterEffect effectFilter = new FilterEffect(this);
		filters.add(effectFilter);
		return filters;
	}

	public double getOpacity() {
		return opacity.get();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	public NpPropertyDouble opacityProperty() {
		return opacity;
	}

	@Override
	public void reset() {
		this.setEnabled(false);
		// A null name matches the initial value of effectName.
		setEffectName(null);
		setOpacity(DEFAULT_OPACITY);
		setBlendMode(0);
	}

	public void setBlendMode(int mode) {
		this.blendMode.set(mode);
	}

	public void setEffectName(String name) {
		this.effectName.set(name);
	}

	public void setOpacity(double value) {
		this.opacity.set(value);
	}

}
