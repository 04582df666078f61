/*
 * Runs a one-pass analysis of a job's video as a pipeline. An ffmpeg reader, downscaling wide
 * frames and reporting per-frame timestamps, feeds the color analyzers, then a format converter,
 * then the bw analyzers: histogram, background/foreground segmenter and transform. process wires
 * the queues, hands all stages to the pipeline in data-flow order and blocks on a semaphore until
 * every analyzer has stored its results in the job. Progress comes from the last bw analyzer;
 * setup errors and pipeline cancellation are reported to progress observers as exceptions carrying
 * the input file name.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.job.JobProgress;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.image.QpFormatConverter;
import org.opencv.core.Size;

public class VideoAnalyzer extends ContextOwner{
	
	/**
	 * Frames wider than this are downscaled by ffmpeg with the aspect ratio kept.
	 */
	public static final int DOWNSIZE_WIDTH = 640;
	
	public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<Delegs.VoidObserver>();	
	public final ArrayList<JobProgress.JobProgressObserver> observersProgress = new ArrayList<JobProgress.JobProgressObserver>();
	
	final Job job;
	final List<FrameAnalyzer> analyzersColor;
	final List<FrameAnalyzer> analyzersBw;
	
	final PipelineProcessor pProc;
	/**
	 * Holds one permit per analyzer. All permits are taken before the pipeline starts, and each
	 * finished analyzer returns one, so taking them all again means every analyzer is done.
	 */
	protected Semaphore sema=null;
	protected int semaCount=0;
	
	public VideoAnalyzer(Job j){
		super(j.getContext());
		
		this.analyzersColor = new ArrayList<FrameAnalyzer>();
		this.analyzersBw = new ArrayList<FrameAnalyzer>();
		pProc = new PipelineProcessor();
		
		job = j;
		
		FrameAnalyzers analyzers = new FrameAnalyzers(job);
		analyzersBw.add(analyzers.getHistorgram());
		analyzersBw.add(analyzers.getBgFgSegmnenter());
		analyzersBw.add(analyzers.getTransform());
				
		// A pipeline cancellation cause is reported like a setup failure, as an exception holding
		// the file name and stack trace.
		pProc.observersCancelCause.add(new Delegs.ExceptionObserver() {			@Override public void invoke(Exception e) {
			Exception trig = new Exception(job.getInputFile().getReadFileName()+"\n\n"+new StringTools(getContext()).toStringWithStackTrace(e));
			triggerProgress(new JobProgress(trig));
		}		});
	}
	
	public void cancel(){
		pProc.cancel();
	}

	
	/**
	 * Results go into the job before the permit is released, so they are in place when waitForSema
	 * returns.
	 */
	private void finishedAnalysis(FrameAnalyzer fta,boolean anyanalyzerCancelled){
		fta.putResults(job);
		sema.release();
	}
	
	private OrderedQueue getLastQueue(QueueProcessor reader, List<FrameAnalyzer> ans){
		// With no color analyzers, the converter reads straight from the reader's output.
		if (ans==null || ans.size()==0){ return reader.getOutQueue(); }
		
		return ans.get(ans.size()-1).getOutQueue();
	}
	
	private String[] getParamsOut() {
		Size s = job.getOriginalSize();
		if (s.width> DOWNSIZE_WIDTH){
			// s.width is a double, so the ratio is not truncated: 1920x1080 gives 640/1920*1080 =
			// 360, hence -s 640 by 360.
			int height=(int)(DOWNSIZE_WIDTH/s.width*s.height);
			return new String[]{"-s",new StringTools(getContext()).toSizeString(DOWNSIZE_WIDTH, height)};
		}else{
			return new String[]{};
		}
	}

	private void handleLastAnalyzerProgress(int n){
		float framescount = job.getFramesCount();
		// Float division, so 150 of 300 frames gives 0.5; a zero frame count yields infinity or
		// NaN rather than an exception.
		float progress = n / framescount;
		triggerProgress(new JobProgress(JavaApplication.getLabel("canalyze"),n,progress,true));
	}

	public void process(){
		// With no analyzers there is nothing to run, and nothing is waited on.
		if (analyzersColor.size() == 0 && analyzersBw.size() == 0){ return; }
		
		QpVideoFramesReader ffmpegReader=null;
		List<FrameAnalyzer> allAnalyzers = new ArrayList<FrameAnalyzer>();
		allAnalyzers.addAll(analyzersColor);
		allAnalyzers.addAll(analyzersBw);
		
		semaCount=allAnalyzers.size();
		sema = new Semaphore(semaCount);
		
		try{			
			String[] paramsOut=getParamsOut();
			// The showinfo filter makes ffmpeg report each frame; the reader passes frame number
			// and timestamp to the observer, which fills the freshly reset timestamp map.
			String[] paramsOut2 = new String[paramsOut.length+2];
			for (int i=0;i<paramsOut.length;i++) paramsOut2[i]=paramsOut[i];
			paramsOut2[paramsOut.length]="-filter:v";
			paramsOut2[paramsOut.length+1]="showinfo";			
			ffmpegReader = QpVideoFramesReader.getReader(job,null,paramsOut2, "analyze", 0);
			
			job.getAnalysisData().setFrameNumberTimestamps(new HashMap<>());
			ffmpegReader.setShowInfoObserver(new Delegs.IntDoubleObserver() {				@Override public void invoke(int frameNr,double timestamp) {					job.getAnalysisData().setFrameNumberTimestamp(frameNr, timestamp);				}			});
			
			setupAnalyzerQueues(analyzersColor, ffmpegReader,false);
			
			QpFormatConverter qpfc = new QpFormatConverter(job.getContext(), getLastQueue(ffmpegReader,analyzersColor), 6); // bgr
			setupAnalyzerQueues(analyzersBw, qpfc,true);
			
			
			boolean iscancelled=false;
			for (FrameAnalyzer fa : allAnalyzers) iscancelled = iscancelled || fa.isCancelled();
			final boolean finaliscancelled = iscancelled;			
			for (final FrameAnalyzer fa : allAnalyzers){
				fa.observersFinished.add(new Delegs.VoidObserver() {				@Override public void invoke() { finishedAnalysis(fa,finaliscancelled); }			});
			}
			
			// This must happen before begin; otherwise waitForSema could take the free permits at
			// once and return before any analyzer finished.
			getContext().getTools().semaTools.acquire(sema, allAnalyzers.size());
			
			List<QueueProcessor> all = new ArrayList<QueueProcessor>();
			all.add(ffmpegReader);
			all.addAll(analyzersColor);
			all.add(qpfc);
			all.addAll(analyzersBw);
			pProc.setProcessors(all);
			pProc.begin();
		}
		catch(Exception ex){
			Exception trig = new Exception(job.getInputFile().getReadFileName()+"\n\n"+new StringTools(getContext()).toStringWithStackTrace(ex));
			triggerProgress(new JobProgress(trig));
			return;
		}
		
		waitForSema();	
	}
	
	/**
	 * Links each analyzer's input to the previous stage's output queue. When
	 * lastAnalyzerIsLastInPipe is set, nothing reads the last analyzer's output queue, so
	 * add-to-out is turned off and its frame count drives job progress.
	 */
	private void setupAnalyzerQueues(List<FrameAnalyzer> analyzers, QueueProcessor framesProvider,boolean lastAnalyzerIsLastInPipe){
		if (analyzers.size() > 0){
			analyzers.get(0).setInQueue(framesProvider.getOutQueue());
			analyzers.get(0).setAddToOut(true);
			for (int i=1;i<analyzers.size();i++){
				analyzers.get(i).setInQueue(analyzers.get(i-1).getOutQueue());
				analyzers.get(i).setAddToOut(true);
			}
			if (lastAnalyzerIsLastInPipe){
				FrameAnalyzer lastInPipe = analyzers.get(analyzers.size()-1);
				lastInPipe.setAddToOut(false);
				lastInPipe.observersProgress.add(new Delegs.IntObserver() {				@Override public void invoke(int n) {	handleLastAnalyzerProgress(n);					}			});
			}
		}
	}

	private void triggerProgress(JobProgress jp){
		for (JobProgress.JobProgressObserver obs : observersProgress){
			obs.invoke(jp);
		}
	}
	
	
	/**
	 * Blocks until all permits are back, then returns them so the semaphore ends full.
	 */
	private void waitForSema(){
		getContext().getTools().semaTools.acquire(sema,semaCount);
		sema.release(semaCount);
	}
}
