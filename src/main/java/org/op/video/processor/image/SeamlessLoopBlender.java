/*
 * Turns the end of a clip into a lead-in to its start so the clip loops smoothly. The first
 * blendFramesCount frames are cloned into a private queue and given an output multiply count of
 * zero. Each of the last blendFramesCount frames is then passed to ImageBlending.normal together
 * with the next queued clone, at a rising alpha. Frame positions are counted against a total
 * worked out from the output fps and the duration.
 */
package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class SeamlessLoopBlender extends QueueBlender {

	OrderedQueue oq = new OrderedQueue(getContext(), -1);
	private final int blendFramesCount;
	private int blendedCount = 0;
	private int processedCount = 0;

	private int expectedFramesTotal = -1;
	/**
	 * Once set, no more frames are cloned, so the polls made during the tail cannot let later
	 * frames refill the queue.
	 */
	boolean oqFilled = false;

	public SeamlessLoopBlender(IContext ctx, OrderedQueue inQ, int blendFramesCount) {
		super(ctx, inQ);
		this.blendFramesCount = blendFramesCount;
	}

	@Override
	protected void blend(Image2Process image) {
		calcExpectedFrames(image);
		// Until a total is known, frames pass unchanged and are not counted, and the total is
		// tried again on the next frame.
		if (expectedFramesTotal < 0) {
			return;
		}
		if (!oqFilled && oq.size() < blendFramesCount) {
			try {
				Image2Process imageCopy = new Image2Process(oq.size(), image.getFrameIndex(), image.getMat().clone(),
						image.getJob());
				oq.add(imageCopy);
				image.setOutputMultiplyCount(0);
			} catch (Exception e) {
				log(e);
			}
		}
		if (oq.size() >= blendFramesCount) {
			oqFilled = true;
		}
		// With a total of 100 and blendFramesCount 4, frames at processedCount 96 to 99 qualify
		// and get alphas 0.25, 0.5, 0.75 and 1.0.
		if (expectedFramesTotal - processedCount <= blendFramesCount) {
			blendedCount++;
			float alpha = blendedCount / (float) blendFramesCount;

			Image2Process queuedImage = (Image2Process) oq.poll();
			if (alpha > 0 && queuedImage != null) {
				Mat m1 = image.getMat();
				Mat m2 = queuedImage.getMat();

				ImageBlending ib = new ImageBlending();
				ib.normal(m1, null, m2, alpha, null);

				CvTools.getInstance(image.getJob().getContext()).release(m2);

			}
		}
		processedCount++;
	}

	private void calcExpectedFrames(Image2Process image) {
		if (expectedFramesTotal < 0) {
			try {
				Job j = image.getJob();
				double fps = j.getOutputSettings().getEffectiveOutFps();
				double duration = j.getDurationMs(true, true) / 1000d;
				// For example, 30 fps over 2.5 s gives 75 frames; the max keeps the total at 1 or
				// more.
				expectedFramesTotal = Math.max(1, (int) Math.round(fps * duration));

			} catch (Exception ex) {
				log(ex);
				expectedFramesTotal = -1;
			}
		}
	}

	public int getBlendFramesCount() {
		return blendFramesCount;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

}
