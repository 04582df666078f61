/*
 * Holds one decoded frame and its filtered version, plus the frame index, a multiply count and a
 * last-read timestamp. Reading either image stamps the timestamp, which FramesCache uses to choose
 * frames to evict, and the memory estimate adds up both images.
 */
package org.op.video.player;

import javafx.scene.image.Image;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class CachedFrame extends ContextOwner {

	private final Image	origFrame;
	private final Image	filteredFrame;

	private final Integer	frameIndex;
	/**
	 * Stays -1 until the first image read; FramesCache.removeOldestFrame ignores frames whose
	 * value is not positive.
	 */
	private long					lastUse		= -1;
	private final int			outMultiplyCount;

	public CachedFrame(final IContext ctx, final int frameindex, Image img, Image imgFiltered, int outMultiplyCount) {
		super(ctx);
		this.outMultiplyCount=outMultiplyCount;
		this.frameIndex = frameindex;
		this.origFrame = img;
		this.filteredFrame = imgFiltered;
	}

	private int getBytes(final Image img) {
		// Counts four bytes per pixel, so a 1920x1080 image counts as 8,294,400 bytes; a null
		// image counts as zero.
		if (img != null) return (int)(img.getWidth() * img.getHeight() * 4);
		return 0;
	}

	public int getEstimatedMemUsage() {
		return getBytes(this.origFrame) + getBytes(this.filteredFrame);
	}

	public Image getFilteredFrame() {
		used();
		return this.filteredFrame;
	}

	public Image getFrame() {
		used();
		return this.origFrame;
	}

	public Integer getFrameIndex() {
		return this.frameIndex;
	}

	public long getLastUse() {
		return this.lastUse;
	}
	public int getOutMultiplyCount() {
		return this.outMultiplyCount;
	}
	private void used() {
		this.lastUse = System.currentTimeMillis();
	}

}
