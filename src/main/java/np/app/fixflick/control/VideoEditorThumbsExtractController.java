/*
 * Starts and cancels background thumbnail extraction for one job, but only when neither the OpenCV
 * nor the JavaCV frame reader can process that job. A lock-guarded flag makes start begin at most
 * one extraction until stop clears it again. setJob must come first; with no job, both start and
 * stop do nothing.
 */
package np.app.fixflick.control;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.ffmpeg.jcv.QpVideoFramesReaderJcv;
import org.op.video.processor.ffmpeg.ocv.QpVideoFramesReaderOcv;

public class VideoEditorThumbsExtractController extends ContextOwner
{
	private Job job = null;
	/**
	 * True from the moment start asks for extraction until stop cancels it.
	 */
	private volatile boolean isExtractingThumbnails = false;
	private final Object extractTnSyncObj = new Object();

	VideoEditorThumbsExtractController(IContext ctx)
	{
		super(ctx);
	}

	void setJob(Job job)
	{
		this.job = job;
	}

	void start()
	{
		if (job != null && !QpVideoFramesReaderOcv.canProcess(job) && !QpVideoFramesReaderJcv.canProcess(job))
		{
			synchronized (extractTnSyncObj)
			{
				if (!isExtractingThumbnails)
				{
					try
					{
						// Set before the call, so it stays true even when beginExtractThumbnails
						// throws.
						isExtractingThumbnails = true;
						VideoThumbnailExtractor.getExtractor(getContext()).beginExtractThumbnails(job);
					}
					catch (Exception ex)
					{
						log(ex);
					}
				}
			}
		}
	}

	void stop()
	{
		if (job != null && !QpVideoFramesReaderOcv.canProcess(job) && !QpVideoFramesReaderJcv.canProcess(job))
		{
			synchronized (extractTnSyncObj)
			{
				try
				{
					if (isExtractingThumbnails)
					{
						// Cleared before cancel, so a later start can begin again even if cancel
						// throws.
						isExtractingThumbnails = false;
						VideoThumbnailExtractor.getExtractor(getContext()).cancel();
					}
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
		}
	}
}
