/*
 * Builds, for one job, the histogram, background segmentation and mask-based transform analyzers,
 * all on the job's context, and exposes them through getters. The transform is scaled to the job's
 * original width, and the histogram uses the default threshold.
 */
package org.op.video.analyzer;

import org.op.tools.app.IContext;
import org.op.video.job.Job;

public class FrameAnalyzers {
	
	private final FrameAnalyzerTransform2DBgFgSegmenter bgFgSegment;
	private final FrameAnalyzerTransform2DWithRegistration transform;
	private final FrameAnalyzerHistogram historgram;
	
	public FrameAnalyzers(Job j) {
		IContext ctx = j.getContext();
		
		this.historgram=new FrameAnalyzerHistogram(ctx, FrameAnalyzerHistogram.DEFAULT_THRESHOLD,this);
		this.bgFgSegment=new FrameAnalyzerTransform2DBgFgSegmenter(ctx,this);
		this.transform=new FrameAnalyzerTransform2DWithRegistration(ctx,j.getOriginalSize().width,null);
	}
	
	public FrameAnalyzerTransform2DBgFgSegmenter getBgFgSegmnenter() {
		return bgFgSegment;
	}
	
	public FrameAnalyzerHistogram getHistorgram() {
		return historgram;
	}
	
	public FrameAnalyzerTransform2DWithRegistration getTransform() {
		return transform;
	}
	
}
