package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Mat;

/**
 * Reads single frames of a job, optionally filters them, and saves them.
 */
public class VideoPlayerFrameSaver
{

	public VideoPlayerFrameSaver()
	{

	}

	/**
	 * Uses the given i2p, or a default one for frameIndex when it is null. The result may be the
	 * same Mat as m.
	 */
	public Mat filter(Mat m, Image2Process i2p, Job job, int frameIndex)
	{
		List<FilterBase> filters = job.getFilters(true);

		// Default i2p
		Image2Process i2p2 = new Image2Process(0, frameIndex, m, job);
		
		// this happens if saving a frame from the job, we don't have a cutsection here, but maybe need one
		if (i2p != null)
			i2p2 = i2p;
		
		// The cut section is taken from the job in both cases.
		i2p2.setCutSectionFromJob();
		QpImageFilterer imgQFilterer = new QpImageFilterer(job.getContext(),null, 1, filters);
		imgQFilterer.filter(i2p2);

		return i2p2.getMat();
	}

	/**
	 * This method reads and filters the seeked frame.
	 * 
	 * @param job
	 * @param frameIndex
	 * @param previewFilters
	 * @return image
	 */
	public Mat getFrame(Job job, int frameIndex, boolean previewFilters)
	{
		try
		{
			VideoFrameReader vfr = new VideoFrameReader(job);

			// Example: frame 50 at 25 fps gives 2000 ms. The cast truncates fractions.
			int startMs = (int) (((double) frameIndex / job.getFps()) * 1000.0);

			String startTime = new StringTools(job.getContext()).getMsToTimeString(startMs);
			Image2Process i2p = vfr.getFrameI2p(startTime);

			Mat m = i2p.getMat();
			if (previewFilters)
			{
				Mat filtered = filter(m, i2p, job, frameIndex);
				// The unfiltered Mat is released only when filtering produced a different one, so
				// the returned Mat is never released here.
				if (m != filtered)
					m.release();
				m = filtered;
			}
			
			return m;
		}
		catch (Exception ex)
		{
			job.getContext().log( ex);
		}
		// Any failure is logged and yields null.
		return null;
	}

	/**
	 * This method filters the seeked frame and saves the result.
	 * 
	 * @param job
	 * @param frameIndex
	 * @param previewFilters
	 * @param saveTo
	 */
	public void saveFrame(Job job, int frameIndex, boolean previewFilters, File saveTo)
	{
		try
		{
			Mat m = getFrame(job, frameIndex, previewFilters); 
			
			// Exceptions here are logged, not thrown.
			CvTools.getInstance(job.getContext()).saveImg(m, saveTo);
		}
		catch (Exception ex)
		{
			job.getContext().log( ex);
		}
	}

}
