/*
 * Common base for the pipeline stages that inspect frames: each is a QueueProcessor whose thread
 * pool is named after its concrete class and which uses the context's CvTools. A stage forwards
 * frames to the next queue only when addToOut is set, and writes its findings into a Job through
 * putResults.
 */
package org.op.video.analyzer;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;

public abstract class FrameAnalyzer extends QueueProcessor {

	
	protected final FrameAnalyzers allAnalyzers;
	protected boolean addToOut=false;
	

	protected final CvTools cvt;
	
	
	public FrameAnalyzer(IContext ctx,FrameAnalyzers allAnalyzers) {
		super(ctx, null);
		this.cvt = CvTools.getInstance(getContext());
		this.allAnalyzers=allAnalyzers;
	}
	
	
	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}
	
	
	public boolean isAddToOut() {
		return addToOut;
	}
	
	public abstract void putResults(Job j);
	public abstract boolean requiresColor();

	
	public void setAddToOut(boolean addToOut) {
		this.addToOut = addToOut;
	}
	
}
