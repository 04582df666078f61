/*
 * Extracts thumbnail frames of a job with a two-stage pipeline. An ffmpeg frame reader, given the
 * thumbnails' seek time, frame rate and a small frame size, feeds its output queue to a thumbnail
 * processor. One extractor is kept per context, and fetching one cancels the previous extractor's
 * pipeline.
 */
package org.op.video.processor.ffmpeg;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.image.QpVideoThumbnailProcessor;

public class VideoThumbnailExtractor extends ContextOwner
{
	/*
	 * Singleton per Ctx
	 */
	private static final SingletonsPerContext<VideoThumbnailExtractor> theInstances = new SingletonsPerContext<>(); 
	/**
	 * Cancels any earlier extractor for the context and replaces it, so each call yields a fresh
	 * instance.
	 */
	public static VideoThumbnailExtractor getExtractor(IContext ctx)
	{
		VideoThumbnailExtractor vte = theInstances.get(ctx);
		if (vte != null)
			vte.cancel();
			
		vte = new VideoThumbnailExtractor(ctx);
		theInstances.put(ctx,  vte);
		return vte;
	}
	
	PipelineProcessor pipeline = new PipelineProcessor();

	private VideoThumbnailExtractor(IContext ctx)
	{
		super(ctx);
	}
	
	public void beginExtractThumbnails(final Job j)
	{
		j.getVideoThumbnails().load();
		if (!j.getVideoThumbnails().isRequired())
			return;

		try
		{
			// first approximation
			int width = 128;			
			// Example: an original with aspect 2 gives 128 / 2 = 64 rows.
			int height = getHeight(j, width);

			// properly adjusted size
			width = MathTools.getAsMultipleOf(width, 8);
			height = MathTools.getAsMultipleOf(height, 2);
			
			String[] paramsIn = {"-ss", j.getVideoThumbnails().getVideoSeekTimeStamp() };
			String[] paramsOut = {"-r", j.getVideoThumbnails().getFpsStr(), 
								  "-s",  new StringTools(getContext()).toSizeString(width, height) };

			QpVideoFramesReader qr = QpVideoFramesReader.getReader(j, paramsIn, paramsOut, "thumbnails", 0);
			QpVideoThumbnailProcessor qtp = new QpVideoThumbnailProcessor(qr.getOutQueue(), j);
			qtp.observersFinished.add(new Delegs.VoidObserver()
			{
				@Override
				public void invoke()
				{
				}
			});
			// A cancelled pipeline marks the thumbnails as not finished.
			this.pipeline.observersCancelCause.add(new Delegs.ExceptionObserver()
			{
				@Override
				public void invoke(Exception obj)
				{	
					j.getVideoThumbnails().setFinished(false);
				}
			});

			// The reader comes first because the processor consumes the reader's output queue.
			List<QueueProcessor> procs = new ArrayList<QueueProcessor>();
			procs.add(qr);
			procs.add(qtp);
			this.pipeline.setProcessors(procs);
			this.pipeline.begin();
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}
	
	public void cancel() 
	{
		try
		{
			pipeline.cancel();
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}

	private int getHeight(Job job, int width)
	{
		double aspect = job.getOriginalSize().width / job.getOriginalSize().height;

		int height	= (int)(width / aspect);
		// Rounds down to an even number of rows, so 75 becomes 74.
		height 		= (height / 2) * 2;

		return height;
	}
}
