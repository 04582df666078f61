/*
 * Holds copied job settings so they can be pasted onto other jobs, with one clipboard per id. A
 * copy first clears choice flags that cannot apply to the source. It then transfers the selected
 * groups from the source into a dummy job created by JobFactory. A paste transfers the same groups
 * from that dummy into the target. The seven-argument copySettings does the transfer in both
 * directions, and the choice stored at copy time also drives the paste.
 */
package org.op.video.job.copypaste;

import java.util.HashMap;

import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;

public class SettingsClipboard {

	public static String ID_UI = "ui";
	public static String ID_UNDOREDO = "undoredo";
	public static String ID_PRESETS = "presets";

	/**
	 * Shared by all callers and touched only inside the synchronized getInstance. The first
	 * request for an id creates its clipboard, and later requests with the same id return that
	 * same object.
	 */
	private static HashMap<String, SettingsClipboard> instanceMap = new HashMap<String, SettingsClipboard>();

	public synchronized static SettingsClipboard getInstance(String id) {
		if (instanceMap.get(id) == null) {
			instanceMap.put(id, new SettingsClipboard());
		}
		return instanceMap.get(id);
	}

	/**
	 * The choice from the last copy, already adjusted by adjustChoice. pasteSettings reuses it, so
	 * a paste transfers exactly the groups the copy captured. Before any copy, every flag is
	 * false.
	 */
	private SettingsCopyChoice copyChoice = new SettingsCopyChoice();

	/**
	 * The dummy job holding the snapshot. It is null before any copy and after a copy that threw.
	 */
	private Job copied = null;

	private SettingsClipboard() {
	}

	/**
	 * Changes copyChoice in place, and that is the caller's own object (see copySettings), so the
	 * caller sees the cleared flags too. An image source drops shake, speed, flicker, audio,
	 * interlace, volume and music. A missing jp clears every job part flag, and a missing os
	 * clears every output and meta flag.
	 */
	private void adjustChoice(JobParts jp, OutputSettings os, Job j, boolean isImage) {
		copyChoice.shake = copyChoice.shake && !isImage;
		copyChoice.speed = copyChoice.speed && !isImage;
		copyChoice.flicker = copyChoice.flicker && !isImage;
		copyChoice.outAudio = copyChoice.outAudio && !isImage;
		copyChoice.outInterlace = copyChoice.outInterlace && !isImage;
		copyChoice.outVolume = copyChoice.outVolume && !isImage;
		copyChoice.outMusic = copyChoice.outMusic && !isImage;
		if (jp == null) {
			copyChoice.colorExp = false;
			copyChoice.colorLevels = false;
			copyChoice.colorSat = false;
			copyChoice.colorWb = false;
			copyChoice.fisheye = false;
			copyChoice.noise = false;
			copyChoice.flicker = false;
			copyChoice.shake = false;
			copyChoice.sharp = false;
			copyChoice.overlays = false;
			copyChoice.roundedCorners = false;
			copyChoice.tiltShift = false;
			copyChoice.colorVignette = false;
			copyChoice.colorShadHlCol = false;
			copyChoice.rotCrop = false;
			copyChoice.effect = false;
			copyChoice.speed = false;
		}
		if (os == null) {
			copyChoice.outAudio = false;
			copyChoice.outFormat = false;
			copyChoice.outInterlace = false;
			copyChoice.outQuality = false;
			copyChoice.outSize = false;
			copyChoice.outVolume = false;
			copyChoice.outMusic = false;
			copyChoice.metaArtist = false;
			copyChoice.metaTitle = false;
			copyChoice.metaComment = false;
			copyChoice.metaCopyright = false;
		}
		// The interlace flag lives on the Job itself, so it cannot be copied without one.
		if (j == null) {
			copyChoice.outInterlace = false;
		}
	}

	private void copyInterlace(Job src, Job dst, SettingsCopyChoice cc) {
		if (cc.outInterlace) dst.setInterlaced(src.isInterlaced());
	}

	/**
	 * Each flag copies one group field by field. Every color flag also copies the color part's
	 * enabled state, so selecting any single color group carries over whether color is enabled at
	 * the source.
	 */
	private void copyJobParts(JobParts src, JobParts dst, SettingsCopyChoice cc) {
		if (cc.colorLevels) {
			dst.getColor().setEnabled(src.getColor().isEnabled());
			dst.getColor().setLevels(src.getColor().getLevelsLow(), src.getColor().getLevelsMid(), src.getColor().getLevelsHigh());
			dst.getColor().setBlackPoint(src.getColor().getBlackPoint());
			dst.getColor().setWhitePoint(src.getColor().getWhitePoint());
		}
		if (cc.colorExp) {
			dst.getColor().setEnabled(src.getColor().isEnabled());
			dst.getColor().setExposure(src.getColor().getExposure());
			dst.getColor().setShadowRecovery(src.getColor().getShadowRecovery());
			dst.getColor().setHighlightRecovery(src.getColor().getHighlightRecovery());
		}
		if (cc.colorSat) {
			dst.getColor().setEnabled(src.getColor().isEnabled());
			dst.getColor().setSaturation(src.getColor().getSaturation());
		}
		if (cc.colorVignette) {
			dst.getColor().setEnabled(src.getColor().isEnabled());
			dst.getColor().setVignette(src.getColor().getVignette());
		}
		if (cc.colorWb) {
			dst.getColor().setEnabled(src.getColor().isEnabled());
			dst.getColor().setTemp(src.getColor().getTemp());
			dst.getColor().setTint(src.getColor().getTint());
		}
		if (cc.colorShadHlCol) {
			dst.getColor().setEnabled(src.getColor().isEnabled());
			dst.getColor().setShadowColor(src.getColor().getShadowColor());
			dst.getColor().setShadowColorStrength(src.getColor().getShadowColorStrength());
			dst.getColor().setHighlightColor(src.getColor().getHighlightColor());
			dst.getColor().setHighlightColorStrength(src.getColor().getHighlightColorStrength());
		}
		if (cc.fisheye) {
			dst.getFisheye().setEnabled(src.getFisheye().isEnabled());
			dst.getFisheye().setCamera(src.getFisheye().getCamera());
			dst.getFisheye().setStrength(src.getFisheye().getStrength());
		}
		if (cc.noise) {
			dst.getNoise().setEnabled(src.getNoise().isEnabled());
			dst.getNoise().setStrength(src.getNoise().getStrength());
			dst.getNoise().setDenoiseDevice(src.getNoise().getDenoiseDevice());
			dst.getNoise().setMultiFrames(src.getNoise().isMultiFrames());
		}
		if (cc.rotCrop) {
			JobPartRotate scrRc = src.getRotateCrop();
			JobPartRotate dstRc = dst.getRotateCrop();
			dstRc.setEnabled(scrRc.isEnabled());
			dstRc.setAngle(scrRc.getAngle());
			dstRc.setCropRect(scrRc.getCropRect());
			dstRc.setFlipH(scrRc.isFlipH());
			dstRc.setFlipV(scrRc.isFlipV());
			dstRc.setAspect(scrRc.getAspectW(), scrRc.getAspectH());
			dstRc.setAspectRatioLocked(scrRc.isAspectRatioLocked());
		}
		if (cc.speed) {
			dst.getSpeed().setEnabled(src.getSpeed().isEnabled());
			dst.getSpeed().setSpeed(src.getSpeed().getSpeed());
		}
		if (cc.shake) {
			dst.getShake().setEnabled(src.getShake().isEnabled());
			dst.getShake().setAdaptiveCrop(src.getShake().isAdaptiveCrop());
			dst.getShake().setSensitivity(src.getShake().getSensitivity());
			dst.getShake().setSmoothNrFrames(src.getShake().getSmoothNrFrames());
		}
		if (cc.sharp) {
			dst.getSharpen().setEnabled(src.getSharpen().isEnabled());
			dst.getSharpen().setStrength(src.getSharpen().getStrength());
		}
		if (cc.flicker) {
			dst.getFlicker().setEnabled(src.getFlicker().isEnabled());
			dst.getFlicker().setWindow(src.getFlicker().getWindow());
			dst.getFlicker().setThreshold(src.getFlicker().getThreshold());
		}
		if (cc.effect) {
			dst.getEffect().setEnabled(src.getEffect().isEnabled());
			dst.getEffect().setEffectName(src.getEffect().getEffectName());
			dst.getEffect().setOpacity(src.getEffect().getOpacity());
			dst.getEffect().setBlendMode(src.getEffect().getBlendMode());
		}
		// Overlays are replaced as a whole: the destination list is cleared, then a new
		// OverlayImage or OverlayText is built for each source overlay (text for any non-image
		// type) and filled through copyFrom.
		if (cc.overlays) {
			dst.getOverlays().setEnabled(src.getOverlays().isEnabled());
			dst.getOverlays().clear();
			for (OverlayBase srcto : src.getOverlays().getOverlaysList()) {
				OverlayBase dstto = new OverlayText(dst.job);
				if (srcto instanceof OverlayImage) {
					dstto = new OverlayImage(dst.job);
				}
				dstto.copyFrom(srcto);
				// When the destination's input is an image, the copied frame range is replaced by
				// 0 to 1.
				if (dst.job.getInputFile().isImage()) {
					dstto.setStartFrame(0);
					dstto.setEndFrame(1);
				}
				dst.getOverlays().add(dstto);
			}
		}
		if (cc.roundedCorners) {
			dst.getRoundedCorners().setEnabled(src.getRoundedCorners().isEnabled());
			dst.getRoundedCorners().setRadius(src.getRoundedCorners().getRadius());
			dst.getRoundedCorners().setColor(src.getRoundedCorners().getColor());
		}
		if (cc.tiltShift) {
			dst.getTiltShift().setEnabled(src.getTiltShift().isEnabled());
			dst.getTiltShift().setX(src.getTiltShift().getX());
			dst.getTiltShift().setY(src.getTiltShift().getY());
			dst.getTiltShift().setSize(src.getTiltShift().getSize());
			dst.getTiltShift().setStrength(src.getTiltShift().getStrength());
			dst.getTiltShift().setAlpha(src.getTiltShift().getAlpha());
			dst.getTiltShift().setHiQuality(src.getTiltShift().isHiQuality());
			dst.getTiltShift().setZoom(src.getTiltShift().isZoom());
		}
	}

	private void copyOutput(OutputSettings src, OutputSettings dst, SettingsCopyChoice cc) {
		if (cc.outAudio) dst.setRemoveAudio(src.isRemoveAudio());
		if (cc.outVolume) dst.setAudioVolume(src.getAudioVolume());
		if (cc.outMusic) dst.setMusicStream(src.getMusicStream());
		if (cc.outFormat) dst.setOutCodec(src.getOutCodec());
		if (cc.outQuality) dst.setQuality(src.getQuality());
		// The output frame rate follows the speed flag, which has no separate out flag. A source
		// rate below 0.1, such as 0, leaves the destination rate unchanged.
		if (cc.speed && src.getOutFps() >= 0.1) dst.setOutFps(src.getOutFps());
		if (cc.outSize) dst.setOutSize(src.getOutSize());
		if (cc.metaArtist) {
			dst.getMeta().setEnabled(src.getMeta().isEnabled());
			dst.getMeta().setArtist(src.getMeta().getArtist());
		}
		if (cc.metaTitle) {
			dst.getMeta().setEnabled(src.getMeta().isEnabled());
			dst.getMeta().setTitle(src.getMeta().getTitle());
		}
		if (cc.metaComment) {
			dst.getMeta().setEnabled(src.getMeta().isEnabled());
			dst.getMeta().setComment(src.getMeta().getComment());
		}
		if (cc.metaCopyright) {
			dst.getMeta().setEnabled(src.getMeta().isEnabled());
			dst.getMeta().setCopyright(src.getMeta().getCopyright());
		}
	}

	/**
	 * Copies from a whole job, taking its parts, its output settings and its input's image flag.
	 */
	public void copySettings(Job j, SettingsCopyChoice choice) {
		copySettings(j.getJobParts(), j.getOutputSettings(), j, j.getInputFile().isImage(), choice);
	}

	// -- copy --------------------

	public void copySettings(JobParts srcJp, JobParts dstJp, OutputSettings srcOs, OutputSettings dstOs, Job srcJ, Job dstJ, SettingsCopyChoice cc) {
		// Each group is transferred only when both sides are present. Copy and paste both run
		// through here, with source and destination swapped.
		if (srcJp != null && dstJp != null) copyJobParts(srcJp, dstJp, cc);
		if (srcOs != null && dstOs != null) copyOutput(srcOs, dstOs, cc);
		if (srcJ != null && dstJ != null) copyInterlace(srcJ, dstJ, cc);
	}

	/**
	 * The order matters: the choice is adopted and adjusted before the dummy is filled, so the
	 * snapshot and the later paste use the same reduced flags. Any exception is logged and clears
	 * the copy, so hasCopy reports false afterwards.
	 */
	public void copySettings(JobParts jp, OutputSettings os, Job j, boolean isImage, SettingsCopyChoice choice) {
		try {
			this.copyChoice = choice;

			adjustChoice(jp, os, j, isImage);
			copied = JobFactory.getInstance(j.getContext()).getJobDummy();
			// Marks the dummy's input with the source's image state, because the overlay step
			// checks the destination input's image flag.
			copied.getInputFile().setIsImage(isImage);
			copySettings(jp, copied.getJobParts(), os, copied.getOutputSettings(), j, copied, copyChoice);
		}
		catch (Exception ex) {
			j.getContext().log(ex);
			copied = null;
		}
	}

	public boolean hasCopy() {
		return copied != null;
	}

	public void pasteSettings(Job j) {
		pasteSettings(j.getJobParts(), j.getOutputSettings(), j);
	}

	// -- paste --------------------

	public void pasteSettings(JobParts jp, OutputSettings os, Job j) {
		// Does nothing until a copy has succeeded. The stored choice is used as is, so flags
		// cleared at copy time stay cleared on every paste.
		if (copied == null) return;
		copySettings(copied.getJobParts(), jp, copied.getOutputSettings(), os, copied, j, copyChoice);
	}
}
