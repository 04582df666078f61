package org.op.video.processor;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteConverter;
import org.op.video.processor.ffmpeg.QpVideoFramesWriteWriter;
import org.opencv.core.Size;

/**
 * Writes frames taken from an IFrameGenerator's queue to a video, with no input file being read.
 */
public class GeneratedFrameToVideoProcessor extends VideoProcessor {

	private final IFrameGenerator frameGen;

	public GeneratedFrameToVideoProcessor(Job job, IFrameGenerator frameGen) {
		super(job);
		this.frameGen = frameGen;
	}
	
	@Override
	public Exception process( final boolean overwriteIfExists) {
		final OrderedQueue framesQ = frameGen.getQueue(); // this is filled by the
														// frameGenerator

		try {
			getContext().getTools().semaTools.acquire(sema); // lock as long as the process is running

			// *************** create stages ***********************//
			// -frameSize
			// -converter
			// -videoFramesWriter

			// ------ calculate frame size ------ //
			VideoFrameResizer vfr = new VideoFrameResizer(getContext());
			// The size comes from a test resize of the job's original size, so the writer gets the
			// size the resizer would produce.
			Size frameSize = vfr.getActualSize(job);

			// ------ converter ------//
			QpVideoFramesWriteConverter converter = new QpVideoFramesWriteConverter(
					framesQ, job);

			//disable resizing, the generated frames are passed on in their own size
				converter.disableResizing();
			
			// ------ frame writer ------//
			QpVideoFramesWriteWriter ffmpegWriteWriter = initFramesWriter(overwriteIfExists, frameSize, framesQ, job.getOutputSettings().getOutCodec());
			

			// *********add stages ***********//
			List<QueueProcessor> all = new ArrayList<QueueProcessor>();
			all.add(converter);
			all.add(ffmpegWriteWriter);

			pProc.setProcessors(all);

			// *********begin *****************//
			pProc.begin();

		} catch (Exception e) {
			log(e);
			cancellingException = e;
			// No writer started, so none releases the permit.
			sema.release();
		} finally {
			// Runs after success and after a failed setup, so process only returns once the permit
			// is free again.
			waitForSema();
		}

		// Exceptions caught above are returned through cancellingException.
		return cancellingException;
	}

}
