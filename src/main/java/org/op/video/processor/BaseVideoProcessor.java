/*
 * Holds state shared by video processors: a one-permit semaphore, the job, a pipeline processor
 * and an optional blender for seamless loops.
 */
package org.op.video.processor;

import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.job.Job;
import org.op.video.processor.image.QueueBlender;
import org.op.video.processor.image.SeamlessLoopBlender;

public abstract class BaseVideoProcessor extends ContextOwner{
	
	protected final Semaphore sema = new Semaphore(1);
	protected Job job;
	protected PipelineProcessor pProc = new PipelineProcessor();
	protected QueueBlender blender = null;

	public BaseVideoProcessor(IContext ctx) {
		super(ctx);
	}
	
	/**
	 * Needs job to be set first; it clears any previous blender, so a job without seamless looping
	 * ends with none.
	 */
	public void initSeamlessBlending(){
		setBlender(null);
		if(job.getOutputSettings().isSeamlessLoop()){
			int blendframes = job.getOutputSettings().getNumberOfBlendFramesForSeamlessLoop(false);
			SeamlessLoopBlender slb = new SeamlessLoopBlender(getContext(), null, blendframes);
			setBlender(slb);
		}
	}
	
	public void setBlender(QueueBlender blender) {
		this.blender = blender;
	}
	
	protected void waitForSema() {
		// Blocks until the single permit is free, then gives it back at once, so this only waits
		// for the current holder to release it.
		getContext().getTools().semaTools.acquire(sema);
		sema.release();
	}
	

}
