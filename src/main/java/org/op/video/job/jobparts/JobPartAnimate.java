/*
 * Animation step of a job that switches the job's output codec between still and motion formats as
 * the step is turned on or off. setEnabled calls adjustOutputCodec before storing the new flag, so
 * the adjustment can compare against the old state. codecBackup remembers the codec that was last
 * replaced, and toggling back restores it when it is of the wanted kind; otherwise GIF or JPG is
 * chosen. Preset name, canvas extension, forward/backward and speed are plain properties. The step
 * adds no filters.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.AnimatorFactory;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyString;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.opencv.core.Size;

public class JobPartAnimate extends JobPart 
{
	private final NpPropertyString presetName = new NpPropertyString(jobChange,"");
	
	private final NpPropertyBoolean extendCanvas = new NpPropertyBoolean(jobChange, true);
	
	private final NpPropertyBoolean forwardBackward = new NpPropertyBoolean(jobChange, false);
	
	private final NpPropertyDouble speed = new NpPropertyDouble(jobChange, 1.0);

	OutputCodec codecBackup = null;
		
	public JobPartAnimate(Job job, boolean updateJobThumbnail) {
		super(job, updateJobThumbnail);
		
		if(job!=null && job.getOutputSettings()!=null) {
			// The codec active at construction becomes the first backup; it stays null when the
			// job has no output settings.
			codecBackup = job.getOutputSettings().getOutCodec();
		}
	}	
	
	/**
	 * Does nothing if the flag is unchanged or the current codec is already of the wanted kind.
	 * Example: enabling with JPG current and GIF as backup sets GIF and stores JPG as the backup;
	 * disabling later swaps them back. Any exception ends the method quietly.
	 */
	protected void adjustOutputCodec(boolean enableAnimation) {
		try {
			if(enableAnimation != isEnabled()) {
				
				OutputSettings os = this.job.getOutputSettings();
				OutputCodec oc = os.getOutCodec();
								
				if(!enableAnimation && oc.isMotionFormat()) {					
					
					if(codecBackup != null && !codecBackup.isMotionFormat()) {
						os.setOutCodec(codecBackup);
					} else {
						setStandardOutputCodec(enableAnimation, os);
					}
					
					codecBackup = oc;
				} else if(enableAnimation && !oc.isMotionFormat()) {
					
					if(codecBackup!= null && codecBackup.isMotionFormat()) {
						os.setOutCodec(codecBackup);
					} else {						
						setStandardOutputCodec(enableAnimation, os);
					}

					codecBackup = oc;
				}
			}
		}catch(Exception ex) {
		}
	}

	public NpProperty[] allLayoutProps() {
		return new NpProperty[]
				{ presetName, extendCanvas, enabled };
	}

	public NpPropertyBoolean extendCanvasProperty() {
		return this.extendCanvas;
	}

	public double getDurationSec() {
		try {
			ImageAnimator ar = AnimatorFactory.getAnimator(this.job.getContext(), getPresetName());
			double durationSec = ar.getDurationSec();
			// The preset's duration is divided by speed, so a 4-second preset at speed 2.0 gives 2
			// seconds. Any exception returns 0.0.
			return durationSec / getSpeed();			
		}catch(Exception ex) {
			return 0.0;
		}
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size visibleCropSize) {
		// No filters
		return new ArrayList<>();
	}

	public String getPresetName() {
		return this.presetName.get();
	}

	public double getSpeed() {
		return this.speed.get();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	public boolean isExtendCanvas() {
		return this.extendCanvas.get();
	}

	public boolean isForwardBackward() {
		return this.forwardBackward.get();
	}
		
	@Override
	public boolean needsAnalysis() {
		return false;
	}

	public NpPropertyString presetNameProperty() {
		return presetName;
	}

	@Override
	public void reset() {
		// Goes through the overriding setEnabled, so resetting also switches the codec back to a
		// still format.
		setEnabled(false);
	}

	@Override
	public void setEnabled(boolean enabled) {		
		adjustOutputCodec(enabled);
		super.setEnabled(enabled);
	}

	public void setExtendCanvas(boolean b) {
		this.extendCanvas.set(b);
	}
	
	public void setForwardBackward(boolean fwbw) {
		this.forwardBackward.set(fwbw);
	}
		
	public void setPresetName(String pn) {
		this.presetName.set(pn);
	}

	public void setSpeed(double s) {
		this.speed.set(s);		
	}
	
	private void setStandardOutputCodec(boolean animated, OutputSettings os) {
		String c = "JPG";
		if(animated) {
			c = "GIF";
		}				
		os.setOutCodec(OutputCodec.getCodec(c));
	}


}
