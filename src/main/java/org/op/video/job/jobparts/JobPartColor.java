/*
 * Colour and tone settings of a job, held as observable properties that are each wired to
 * jobChange, so any edit marks the job changed. The step always yields a single
 * FilterColorContrast built from this object. Levels default to 0, 0.5 and 1. THRESH decides when
 * the levels count as adjusted or as matching the analyzed histogram range. Histogram analysis is
 * requested only for video input when auto levels is on.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyColor;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.analyzer.MinMax;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterColorContrast;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartColor extends JobPart {
	/**
	 * Defaults for the shadow and highlight colours, which reset also restores.
	 */
	private final static Color DEFAULT_COLOR_HIGHLIGHT = Color.decode("#ffc800");
	private final static Color DEFAULT_COLOR_SHADOW = Color.decode("#331a80");

	/**
	 * Tolerance used by hasLevelsAdjustment and isAutoLevels when comparing level values.
	 */
	private static double THRESH = 0.004;
	
	private final NpPropertyDouble levelsLow = new NpPropertyDouble(jobChange,0);
	private final NpPropertyDouble levelsMid = new NpPropertyDouble(jobChange,0.5);
	private final NpPropertyDouble levelsHigh = new NpPropertyDouble(jobChange,1);
	private final NpPropertyDouble saturation = new NpPropertyDouble(jobChange,1);
	private final NpPropertyDouble exposure = new NpPropertyDouble(jobChange,0);

	private final NpPropertyBoolean isAutoLevelsRequested = new NpPropertyBoolean(jobChange,false);

	private final NpPropertyInteger temp = new NpPropertyInteger(jobChange,0);
	private final NpPropertyInteger tint = new NpPropertyInteger(jobChange,0);

	private final NpPropertyInteger shadowRecovery = new NpPropertyInteger(jobChange,0);
	private final NpPropertyInteger highlightRecovery = new NpPropertyInteger(jobChange,0);
	
	private final NpPropertyInteger blackPoint = new NpPropertyInteger(jobChange,0);
	private final NpPropertyInteger whitePoint = new NpPropertyInteger(jobChange,255);

	private final NpPropertyInteger  shadowColorStrength = new NpPropertyInteger(jobChange,0);
	private final NpPropertyInteger  highlightColorStrength = new NpPropertyInteger(jobChange,0);
	
	private final NpPropertyInteger vignette = new NpPropertyInteger(jobChange,0);

	private final NpPropertyColor shadowColor = new NpPropertyColor(jobChange,DEFAULT_COLOR_SHADOW);
	private final NpPropertyColor highlightColor = new NpPropertyColor(jobChange,DEFAULT_COLOR_HIGHLIGHT);

	public JobPartColor(Job job, boolean updateJobThumbnail) {
		super(job, updateJobThumbnail);
	}

	public int getBlackPoint() {
		return blackPoint.get();
	}

	public double getExposure() {
		return exposure.get();
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size visibleCropSize) {
		List<FilterBase> filters = new ArrayList<FilterBase>();
		
		filters.add(new FilterColorContrast(this));

		return filters;
	}

	public Color getHighlightColor() {
		return highlightColor.get();
	}

	public int getHighlightColorStrength() {
		return highlightColorStrength.get();
	}
	public int getHighlightRecovery() {
		return highlightRecovery.get();
	}

	public double getLevelsHigh() {
		return this.levelsHigh.get();
	}
	public double getLevelsLow() {
		return this.levelsLow.get();
	}
	public double getLevelsMid() {
		return this.levelsMid.get();
	}

	public double getSaturation() {
		return saturation.get();
	}
	public Color getShadowColor() {
		return shadowColor.get();
	}

	public int getShadowColorStrength() {
		return shadowColorStrength.get();
	}

	public int getShadowRecovery() {
		return shadowRecovery.get();
	}

	public int getTemp() {
		return this.temp.get();
	}

	public int getTint() {
		return this.tint.get();
	}

	public int getVignette() {
		return this.vignette.get();
	}
	public int getWhitePoint() {
		return whitePoint.get();
	}

	public boolean hasLevelsAdjustment() {
		// Example: low 0.003, mid 0.5 and high 1.0 report no adjustment, because 0.003 is within
		// THRESH; a low of 0.01 reports one.
		return this.levelsLow.get() > THRESH || this.levelsHigh.get() < (1 - THRESH) || Math.abs(this.levelsMid.get() - 0.5)>THRESH;
	}

	public boolean isAutoLevels() {
		// True only when all three levels lie within THRESH of the analyzed histogram's min, mid
		// and max. Without min/max data the result is false.
		MinMax mm = job.getAnalysisData().getHistogramMinMax();
		if(mm!=null) {
			return (Math.abs(this.levelsLow.get() - mm.min) < THRESH && 
					Math.abs(this.levelsMid.get() - mm.mid) < THRESH && 
					Math.abs(this.levelsHigh.get() - mm.max) < THRESH);
		}
		return false;
	}

	public boolean isAutoLevelsRequested() {
		return isAutoLevelsRequested.get();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
	@Override
	public boolean needsAnalysis() {
		// Image input never needs analysis. Video needs it only when the histogram or its min/max
		// is missing and auto levels was requested.
		boolean needs = 
				!job.getInputFile().isImage() && (
						this.job.getAnalysisData().getHistogramHist()==null ||
						this.job.getAnalysisData().getHistogramMinMax()==null);
		return needs && isAutoLevelsRequested.get();
	}

	@Override
	public void reset() {
		// Disables the step first, then restores each default value. The auto-levels request is
		// left as it is.
		setEnabled(false);

		setExposure(0);
		setLevels(0,0.5,1);
		setSaturation(1);
		setTemp(0);
		setTint(0);
		setShadowRecovery(0);
		setHighlightRecovery(0);

		setShadowColor(DEFAULT_COLOR_SHADOW);
		setShadowColorStrength(0);
		setHighlightColor(DEFAULT_COLOR_HIGHLIGHT);
		setHighlightColorStrength(0);

		setVignette(0);

		setWhitePoint(255);
		setBlackPoint(0);
	}

	public void setAutoLevelsRequested(boolean b) {
		this.isAutoLevelsRequested.set(b);
	}

	public void setBlackPoint(int bp) {
		blackPoint.set(bp);
	}

	public void setExposure(double exp) {
		// The value passes through MathTools.clamp with bounds -4.0 and 4.0 before it is stored;
		// the other setters store values unchanged.
		exp = MathTools.clamp(exp, -4.0, 4.0);
		exposure.set(exp);
	}

	public void setHighlightColor(Color hc) {
		highlightColor.set(hc);
	}

	public void setHighlightColorStrength(int hcs) {
		highlightColorStrength.set(hcs);
	}
	
	public void setHighlightRecovery(int hr) {
		highlightRecovery.set(hr);
	}

	public void setLevels(double lo,double mid,double hi) {
		this.levelsLow.set(lo);
		this.levelsMid.set(mid);
		this.levelsHigh.set(hi);
	}

	public void setLevels(MinMax mm) {
		// Copies the analyzed min, mid and max into the levels. With unchanged analysis data,
		// isAutoLevels then reports true.
		setLevels(mm.min,mm.mid,mm.max);
	}

	public void setSaturation(double s) {
		saturation.set(s);
	}

	public void setShadowColor(Color sc) {
		shadowColor.set(sc);
	}

	public void setShadowColorStrength(int scs) {
		shadowColorStrength.set(scs);
	}

	public void setShadowRecovery(int sr) {
		shadowRecovery.set(sr);
	}

	public void setTemp(int t) {
		this.temp.set(t);
	}

	public void setTint(int t) {
		this.tint.set(t);
	}

	public void setVignette(int v) {
		this.vignette.set(v);
	}

	public void setWhitePoint(int wp) {
		whitePoint.set(wp);
	}
}
