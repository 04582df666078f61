/*
 * Holds the fifteen job parts of a job and answers questions across all of them. The parts can be
 * built fresh from a job, passed in one by one, or shared with another JobParts. Every loop walks
 * one fixed array, and that array sets the order in which filters are collected. Per-frame filters
 * come from getFilters. Multi-frame noise and flicker on video input are built separately as queue
 * processors by getQueueFilters, and hasQueueFilters uses the same conditions to predict whether
 * that list is non-empty.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.filter.FilterNoiseMultiFrames;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobParts {

	private final JobPartColor				jpColor;
	private final JobPartEffect				jpEffect;
	private final JobPartFlicker			jpFlicker;
	private final JobPartFisheye			jpFisheye;
	private final JobPartRotate				jpRotate;
	private final JobPartNoise				jpNoise;
	private final JobPartShake				jpShake;
	private final JobPartSharpen			jpSharpen;
	private final JobPartSpeed				jpSpeed;
	private final JobPartOverlays			jpOverlays;
	private final JobPartMaskedOverlay		jpMaskedOverlay;
	private final JobPartRoundedCorners		jpRoundedCorners;
	private final JobPartTiltShift			jpTiltShift;
	private final JobPartColorMap			jpColorMap;
	private final JobPartAnimate			jpAnimate;

	/**
	 * Built once by getJobPartsArray after every field is set. It holds the part references, and
	 * because those fields are final the array cannot go stale.
	 */
	private final JobPart[]					jobParts;
	public Job								job;
	private final CutSection				cutSect;
	/**
	 * Set only by the first constructor. With the other two it stays false, so disableAll then
	 * calls job.changed(false).
	 */
	private boolean							doUpdateJobThumbnail;

	public JobParts(Job job, boolean updateJobThumbnail, CutSection cs) {
		super();
		this.job = job;
		cutSect = cs;
		doUpdateJobThumbnail = updateJobThumbnail;
		jpColorMap = new JobPartColorMap(job);
		jpEffect = new JobPartEffect(job, updateJobThumbnail);
		jpColor = new JobPartColor(job, updateJobThumbnail);
		jpFisheye = new JobPartFisheye(job, updateJobThumbnail);
		// A non-null cut section is passed as a flag to the rotate and masked overlay parts.
		jpRotate = new JobPartRotate(job, updateJobThumbnail, cutSect!=null);
		jpNoise = new JobPartNoise(job, updateJobThumbnail);
		jpShake = new JobPartShake(job, updateJobThumbnail);
		jpSharpen = new JobPartSharpen(job, updateJobThumbnail);
		jpFlicker = new JobPartFlicker(job, updateJobThumbnail);
		jpSpeed = new JobPartSpeed(job);

		jpMaskedOverlay = new JobPartMaskedOverlay(job, cutSect!=null);
		jpRoundedCorners = new JobPartRoundedCorners(job, updateJobThumbnail);
		jpTiltShift = new JobPartTiltShift(job, updateJobThumbnail);
		jpAnimate = new JobPartAnimate(job, updateJobThumbnail);
		jpOverlays = new JobPartOverlays(job, updateJobThumbnail);
		jobParts = getJobPartsArray();
	}

	public JobParts(Job j, JobPartColorMap colormap, JobPartColor color, JobPartEffect effect, JobPartFisheye fisheye, JobPartFlicker flicker, JobPartNoise noise,
			JobPartRotate rotate, JobPartShake shake, JobPartSharpen sharpen, JobPartSpeed speed, JobPartOverlays overlays, JobPartMaskedOverlay maskedOverlay,
			JobPartRoundedCorners jprc, JobPartTiltShift jpts, JobPartAnimate jpa, CutSection cs) {
		super();
		cutSect = cs;
		job = j;
		jpColorMap = colormap;
		jpColor = color;
		jpFlicker = flicker;
		jpFisheye = fisheye;
		jpRotate = rotate;
		jpNoise = noise;
		jpShake = shake;
		jpSharpen = sharpen;
		jpEffect = effect;
		jpSpeed = speed;
		jpOverlays = overlays;
		jpMaskedOverlay = maskedOverlay;
		jpRoundedCorners = jprc;
		jpTiltShift = jpts;
		jpAnimate = jpa;
		jobParts = getJobPartsArray();
	}

	/**
	 * Takes the same part objects that jps returns rather than copies, so edits through either
	 * holder affect both.
	 */
	public JobParts(JobParts jps) {
		this.cutSect = jps.cutSect;
		this.job = jps.job;
		jpColorMap = jps.getColorMap();
		jpColor = jps.getColor();
		jpFlicker = jps.getFlicker();
		jpFisheye = jps.getFisheye();
		jpRotate = jps.getRotateCrop();
		jpNoise = jps.getNoise();
		jpShake = jps.getShake();
		jpSharpen = jps.getSharpen();
		jpEffect = jps.getEffect();
		jpSpeed = jps.getSpeed();
		jpOverlays = jps.getOverlays();
		jpTiltShift = jps.getTiltShift();
		jpMaskedOverlay = jps.getMaskedOverlay();
		jpRoundedCorners = jps.getRoundedCorners();
		jpAnimate = jps.getAnimate();
		jobParts = getJobPartsArray();
	}

	public void disableAll() {
		for (JobPart jp : jobParts) {
			jp.setEnabled(false);
		}
		// Notifies the job once after all parts are disabled, not once per part.
		job.changed(doUpdateJobThumbnail);
	}

	public JobPartAnimate getAnimate() {
		return jpAnimate;
	}

	public JobPartColor getColor() {
		return jpColor;
	}

	public JobPartColorMap getColorMap() {
		return jpColorMap;
	}

	public JobPartEffect getEffect() {
		return jpEffect;
	}

	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		List<FilterBase> filters = new ArrayList<FilterBase>();
		for (JobPart jp : jobParts) {
			// On video input a noise part adds its filters only for preview or when it is not
			// multi-frame. For final output, multi-frame noise comes from getQueueFilters instead.
			// Example: video, forPreview false, multi-frame noise gives nothing here and a
			// FilterNoiseMultiFrames there. On image input every part, noise included, adds its
			// filters.
			if ((jp instanceof JobPartNoise) && !job.getInputFile().isImage()) {
				if (forPreview || !((JobPartNoise) jp).isMultiFrames()) {
					filters.addAll(jp.getFilters(forPreview, outSize));
				}
			} else {
				filters.addAll(jp.getFilters(forPreview, outSize));
			}
		}
		return filters;
	}

	public JobPartFisheye getFisheye() {
		return jpFisheye;
	}

	public JobPartFlicker getFlicker() {
		return jpFlicker;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * This order is the order of the filters returned by getFilters.
	 */
	private JobPart[] getJobPartsArray() {
		return new JobPart[]{jpColorMap, jpFlicker, jpMaskedOverlay, jpNoise, jpSharpen, jpShake, jpFisheye, jpTiltShift, jpRotate, jpColor, jpEffect, jpSpeed, jpOverlays, jpRoundedCorners, jpAnimate };
	}

	public List<JobPart> getJobPartsList() {
		return Arrays.asList(jobParts);
	}

	public JobPartMaskedOverlay getMaskedOverlay() {
		return jpMaskedOverlay;
	}

	public JobPartNoise getNoise() {
		return jpNoise;
	}

	/**
	 * Scales the output width up by how much shake and rotate shrink the frame, and the shake
	 * factor is doubled. Example: original 1920, output 1280, shake adjusted width 1600 gives
	 * 2*1920/1600=2.4; rotate adjusted width 1920 gives 1; the result is 1280*1*2.4=3072. Any
	 * exception in the block returns the original width.
	 */
	public double getOptimumInputWidth() {
		double origS = job.getOriginalSize().width;
		double outS;
		double factorShake, factorRotate;
		try {
			outS = job.getOutputSettings().getOutWidth();
			factorShake = 1;
			factorRotate = 1;
			if (jpShake.isEnabled()) {
				factorShake = 2 * (origS / jpShake.getAdjustedSize().width);
			}
			if (jpRotate.isEnabled()) {
				factorRotate = origS / jpRotate.getAdjustedSize().width;
			}
		} catch (Exception ex) {
			return origS;
		}
		return outS * factorRotate * factorShake;
	}

	public JobPartOverlays getOverlays() {
		return jpOverlays;
	}

	public List<QueueProcessor> getQueueFilters() {
		List<QueueProcessor> filters = new ArrayList<QueueProcessor>();

		// Image input never gets queue processors. For video, new processors are created on every
		// call, with noise added before flicker.
		if (!job.getInputFile().isImage()) {
			if (jpNoise.isEnabled() && jpNoise.isMultiFrames()) {
				double strength = jpNoise.getStrength();
				FilterNoiseMultiFrames filtNoise = new FilterNoiseMultiFrames(job.getContext(), null, strength, jpNoise.getDenoiseDevice());
				filters.add(filtNoise);
			}
			if (jpFlicker.isEnabled()) {
				filters.add(new FilterFlickerMultiFramesAsync(job.getContext(), null));
			}
		}
		return filters;
	}

	public JobPartRotate getRotateCrop() {
		return jpRotate;
	}

	public JobPartRoundedCorners getRoundedCorners() {
		return jpRoundedCorners;
	}

	public JobPartShake getShake() {
		return jpShake;
	}

	public JobPartSharpen getSharpen() {
		return jpSharpen;
	}

	public JobPartSpeed getSpeed() {
		return jpSpeed;
	}

	public JobPartTiltShift getTiltShift() {
		return jpTiltShift;
	}

	public boolean hasQueueFilters() {
		// Mirrors the conditions in getQueueFilters, so this is true exactly when that list would
		// be non-empty.
		return !job.getInputFile().isImage() && (jpFlicker.isEnabled() || (jpNoise.isEnabled() && jpNoise.isMultiFrames()));
	}

	public boolean isInternalProcessing() {
		// Null entries are skipped. True as soon as any part is both enabled and internally
		// processing.
		for (JobPart jp : jobParts) {
			if (jp == null) {
				continue;
			}
			if (jp.isInternalProcessing() && jp.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any enabled part reports that it needs analysis. Disabled parts are ignored.
	 */
	public boolean needsAnalysis() {
		for (JobPart jp : jobParts) {
			if (jp.isEnabled() && jp.needsAnalysis()) {
				return true;
			}
		}
		return false;
	}

	public void reset() {
		for (JobPart jp : jobParts) {
			jp.reset();
		}
		// Always passes true here, whatever doUpdateJobThumbnail holds.
		job.changed(true);
	}

	/**
	 * Replaces only this holder's reference and leaves the parts untouched.
	 */
	public void setJob(Job job) {
		this.job = job;
	}

}
