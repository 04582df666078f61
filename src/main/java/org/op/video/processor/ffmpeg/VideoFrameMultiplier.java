/*
 * Decides for each frame how many times it is written when a speed change or a merge job alters
 * the total frame count. The ratio of frame counts after and before the change is split into a
 * whole count and a remainder. Remainders add up across calls and add one extra copy whenever they
 * reach 1, so one instance must see a clip's frames in order.
 */
package org.op.video.processor.ffmpeg;

import org.op.video.processor.Image2Process;

public class VideoFrameMultiplier
{
	private double restAccumulation = 0;
	private boolean isOneFrameWritten = false;

	public VideoFrameMultiplier()
	{

	}

	/*
	 * Berechnet, wie oft der Frame ausgegeben werden muss.
	 * 
	 * @param i2p
	 *            der verarbeitete Frame
	 */
	public void calcOutputMultiplier(Image2Process i2p)
	{
		if (i2p.getJobParts().getSpeed().isEnabled() || i2p.getJobParts().getSpeed().isEnabled() || 
				(i2p.getCutSection()!=null && i2p.getCutSection().getMergerJob() != null))
		{
			double durationBefore = getDuration(i2p, false);
			double fpsBefore = getFps(i2p, false);
			double totalFramesBefore = durationBefore * fpsBefore;

			double durationAfter = getDuration(i2p, true);
			double fpsAfter = getFps(i2p, true);
			double totalFramesAfter = durationAfter * fpsAfter;

			// Example: 10 s at 30 fps sped up to 5 s at 30 fps gives 150 / 300 = 0.5, so the
			// frames get counts 0, 1, 0, 1.
			double factor = totalFramesAfter / totalFramesBefore;

			int fullCount = (int) factor;
			i2p.setOutputMultiplyCount(fullCount);
			if (fullCount > 0) isOneFrameWritten = true;
			
			double rest = factor - fullCount;
			restAccumulation += rest;
			
			// A first frame with a tiny remainder is still written once, so the output does not
			// start empty; its remainder stays accumulated.
			if (!isOneFrameWritten && rest<0.1)
			{
				i2p.setOutputMultiplyCount(1);
				isOneFrameWritten = true;
				return;
			}
			
			if (restAccumulation >= 1.0)
			{
				restAccumulation--;
				i2p.setOutputMultiplyCount(1 + i2p.getOutputMultiplyCount());
				isOneFrameWritten = true;
			}

		}
		else
		{
			i2p.setOutputMultiplyCount(1);
		}
	}

	private double getDuration(Image2Process i2p, boolean afterSpeedChange) 
	{		
		if (i2p.getCutSection() == null) 
			return i2p.getJob().getDurationMs(false, afterSpeedChange);
		
		return i2p.getCutSection().getDurationMs(afterSpeedChange);
	}

	private double getFps(Image2Process i2p, boolean afterSpeedChange) 
	{
		if (afterSpeedChange)
		{
			if (i2p.getCutSection() != null && i2p.getCutSection().getMergerJob() != null)
				return i2p.getCutSection().getMergerJob().getOutputSettings().getOutFps();
			
			if (i2p.getJobParts().getSpeed().isEnabled()) 
				return i2p.getJob().getOutputSettings().getOutFps();
		}
		
		return i2p.getJob().getFps();
	}
}
