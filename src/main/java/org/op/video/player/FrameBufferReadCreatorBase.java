/*
 * Picks a frame reader implementation for a job and builds it through the matching subclass. The
 * Ocv creator is tried first, then the Jcv one. Anything else, including an exception from either
 * canProcess check, falls back to the process-based reader.
 */
package org.op.video.player;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.jcv.QpVideoFramesReaderJcv;
import org.op.video.processor.ffmpeg.ocv.QpVideoFramesReaderOcv;

abstract class FrameBufferReadCreatorBase extends ContextOwner {

	static QpVideoFramesReader createReader(final Job job, final int vidWidth,final int startBufferFrameIndex) throws Exception{
		FrameBufferReadCreatorBase creator=null;
		try {
			if (QpVideoFramesReaderOcv.canProcess(job)){
				creator=new FrameBufferReadCreatorOcv(job.getContext());
			}else
			if (QpVideoFramesReaderJcv.canProcess(job)){
				creator=new FrameBufferReadCreatorJcv(job.getContext());
			}else{
				creator=new FrameBufferReadCreatorProcessRead(job.getContext());
			}
		} catch (Exception ex){
			creator=new FrameBufferReadCreatorProcessRead(job.getContext());
		}
		// Only the capability checks are guarded; exceptions from getReader reach the caller.
		return creator.getReader(job, vidWidth, startBufferFrameIndex);
	}

	protected FrameBufferReadCreatorBase(IContext ctx) {
		super(ctx);
	}

	/**
	 * Subclasses size the reader from vidWidth and position it at startBufferFrameIndex.
	 */
	protected abstract QpVideoFramesReader getReader(Job job,int vidWidth,int startBufferFrameIndex) throws Exception;

}
