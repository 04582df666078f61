/*
 * Shared settings for an overlay: a frame range, horizontal and vertical alignment, x and y
 * offsets, and opacity, each held in a property created with jobChange. Subclasses add their own
 * content and a display name. copyFrom moves every base setting from another overlay through the
 * setters.
 */
package org.op.video.job.jobparts;

import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.job.Job;
import org.op.video.job.PropertyOwner;

public abstract class OverlayBase extends PropertyOwner {

	/**
	 * Defaults: frames 0 to 1, alignments 0 and 3, no offset, opacity 1.
	 */
	private NpPropertyInteger	startFrame	= new NpPropertyInteger(jobChange, 0);
	private NpPropertyInteger	endFrame	= new NpPropertyInteger(jobChange, 1);

	protected NpPropertyInteger hAlign = new NpPropertyInteger(jobChange, 0);
	protected NpPropertyInteger vAlign = new NpPropertyInteger(jobChange, 3);
	protected NpPropertyInteger xOffset = new NpPropertyInteger(jobChange, 0);
	protected NpPropertyInteger yOffset = new NpPropertyInteger(jobChange, 0);

	protected NpPropertyDouble opacity = new NpPropertyDouble(jobChange, 1d);

	public OverlayBase(Job j) {
		super(j);
	}

	/**
	 * Goes through the setters, so the frame range is stored the same way as a later edit.
	 */
	public OverlayBase(Job j, int sFrame, int eFrame) {
		super(j);
		setStartFrame(sFrame);
		setEndFrame(eFrame);
	}

	public void copyFrom(OverlayBase oo) {
		// A null source leaves every setting unchanged.
		if (oo==null) {
			return;
		}
		setStartFrame(oo.getStartFrame());
		setEndFrame(oo.getEndFrame());
		sethAlign(oo.gethAlign());
		setvAlign(oo.getvAlign());
		setXOffset(oo.getXOffset());
		setYOffset(oo.getYOffset());
		// Passing through setOpacity clamps the value again.
		setOpacity(oo.getOpacity());
	}

	public abstract String getDisplayName();

	public int getEndFrame() {
		return endFrame.get();
	}

	public int gethAlign() {
		return hAlign.get();
	}

	public double getOpacity() {
		return opacity.get();
	}

	public int getStartFrame() {
		return startFrame.get();
	}

	public int getvAlign() {
		return vAlign.get();
	}

	public int getXOffset() {
		return xOffset.get();
	}

	public int getYOffset() {
		return yOffset.get();
	}

	public void setEndFrame(int endFrame) {
		this.endFrame.set(endFrame);
	}

	public void sethAlign(int hAlign) {
		this.hAlign.set(hAlign);
	}

	public void setOpacity(double a) {
		// Clamped to 0..1, so 1.4 is stored as 1 and -0.2 as 0.
		a = MathTools.clamp(a,0d,1d);
		opacity.set(a);
	}

	public void setStartFrame(int startFrame) {
		this.startFrame.set(startFrame);
	}

	public void setvAlign(int vAlign) {
		this.vAlign.set(vAlign);
	}

	public void setXOffset(int x) {
		this.xOffset.set(x);
	}

	public void setYOffset(int y) {
		this.yOffset.set(y);
	}
}
