/*
 * Runs one Job to its output: a photo without usable animation goes to the image processor, and
 * anything else goes through the video path. The video path optionally analyses the job first,
 * then runs a VideoProcessor and retries it after errors. GIF output is done in two video passes,
 * the first making a palette file and the second rendering with it. cancel may be called from
 * another thread and stops whichever analyzer or processor is running.
 */
package org.op.video.job;

import java.io.File;
import java.util.function.Supplier;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.processor.GeneratedFrameToVideoProcessor;
import org.op.video.processor.GeneratedFrameToVideoProcessorPaletteGen;
import org.op.video.processor.GeneratedFrameToVideoProcessorPaletteUse;
import org.op.video.processor.ImageAnimationFrameGenerator;
import org.op.video.processor.ImageProcessor;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.VideoProcessorPaletteGen;
import org.op.video.processor.VideoProcessorPaletteUse;

public class JobProcessor extends ContextOwner{
	/**
	 * After an error the attempt is retried MAX_RETRIES times. retries counts down from 2: an
	 * error brings it to 1 and a retry, another to 0 and a retry, and a third to -1, which
	 * cancels. That makes at most three attempts.
	 */
	private final static int WAIT_BETWEEN_RETRIES_MS=1000*5;
	private final static int MAX_RETRIES=2;//retry n-times, then cancel
	//OpenCV out-of-memory message
	private final static String ERR_OPENCV_OOM="error: (-215) u != 0 in function cv::Mat::create";
	protected final String outFldr;
	/**
	 * The cancel flag and the two running-task fields are volatile because cancel reads and writes
	 * them from another thread. None of them is reset, so after cancel every later processVideo
	 * call returns false.
	 */
	private volatile boolean canceled=false;
	private final boolean analysisOnly;
	volatile VideoAnalyzer runningVa=null;
	volatile VideoProcessor runningVp=null;
	/**
	 * Counted per JobProcessor, not per job, and never restored, so all videos run by one instance
	 * share the same retry budget.
	 */
	private int retries=MAX_RETRIES;
	public JobProcessor(IContext ctx,String outputFolder){
		this(ctx,outputFolder,false);
	}
	public JobProcessor(IContext ctx,String outputFolder,boolean analysisOnly){
		super(ctx);
		this.outFldr=outputFolder;
		this.analysisOnly=analysisOnly;
	}

	public void cancel(){
		canceled=true;
		// Each volatile field is copied to a local, so it cannot become null between the check and
		// the cancel call.
		VideoProcessor vp=runningVp;
		if (vp!=null){
			vp.cancel();
		}
		VideoAnalyzer va=runningVa;
		if (va!=null){
			va.cancel();
		}
	}
	/**
	 * A photo comes here only with its animation on: its frames are generated, not read.
	 */
	public VideoProcessor getVideoProcessor(Job job){
		// This check picks a processor that builds the photo's frames from the job rather than
		// decoding them.
		if (job.getInputFile().isImage())
			return new GeneratedFrameToVideoProcessor(job, new ImageAnimationFrameGenerator(job));
		return new VideoProcessor(job);
	}
	protected VideoProcessor getVideoProcessorPaletteGen(Job job, File paletteFile){
		if (job.getInputFile().isImage())
			return new GeneratedFrameToVideoProcessorPaletteGen(job, new ImageAnimationFrameGenerator(job), paletteFile.getAbsolutePath());
		return new VideoProcessorPaletteGen(job,paletteFile.getAbsolutePath());
	}
	protected VideoProcessor getVideoProcessorPaletteUse(Job job, File paletteFile){
		if (job.getInputFile().isImage())
			return new GeneratedFrameToVideoProcessorPaletteUse(job, new ImageAnimationFrameGenerator(job), paletteFile.getAbsolutePath());
		return new VideoProcessorPaletteUse(job,paletteFile.getAbsolutePath());
	}

	protected boolean isApng(Job job){
		// These three checks compare the display name of the main output codec only, by exact,
		// case-sensitive string match.
		return job.getOutputSettings().getOutCodec().getDisplayName().equals("APNG");
	}
	protected boolean isGif(Job job){
		return job.getOutputSettings().getOutCodec().getDisplayName().equals("GIF");
	}
	protected boolean isWebp(Job job){
		return job.getOutputSettings().getOutCodec().getDisplayName().equals("WebP");
	}
	private void logJobXml(Job job){
		log("******");
		log(new JobXml(getContext()).getXml(job));
		log("******\n\n");
	}
	public boolean process(Job job, boolean overwriteIfExists){
		return process(job, null,null,false,overwriteIfExists);
	}
	public boolean process(Job job, JobProgress.JobProgressObserver jobProgressObserver,
							JobPerformance.JobPerformanceObserver jobPerformanceObserver,
							boolean forceAnalysis,
							boolean overwriteIfExists){
		// The output folder is set and earlier output data is cleared before dispatching, so every
		// path starts from this processor's folder.
		job.getOutputSettings().setOutputFolder(outFldr);
		job.getOutputSettings().clearWrittenOutputData();
		JobPartAnimate jpa=job.getJobParts().getAnimate();
		if (job.getInputFile().isImage() && (!jpa.isEnabled() || !jpa.isAvailable())){
			return processImage(job,overwriteIfExists);
		}else if(!isGif(job)){
			return processVideo(job,jobProgressObserver,jobPerformanceObserver, forceAnalysis, overwriteIfExists);
		}else{
			//for GIF: first generate a palette, then render using it
			File paletteFile=getContext().getTools().fileTools.createTempFile(getContext().getApp().getAppDesc().folderName,"png");
			// The palette pass's result is not used; the render pass runs anyway with the same
			// palette file and the same retry budget.
			processVideo(job,jobProgressObserver,jobPerformanceObserver, forceAnalysis,() -> getVideoProcessorPaletteGen(job,paletteFile), overwriteIfExists);
			return processVideo(job,jobProgressObserver,jobPerformanceObserver, forceAnalysis,() -> getVideoProcessorPaletteUse(job,paletteFile), overwriteIfExists);
		}
	}

	protected boolean processImage(Job job, boolean overwriteIfExists){
		log("\n\nProcess image: "+job.getInputFile().getFileName()+"\n\n");
		logJobXml(job);
		ImageProcessor ip=new ImageProcessor(job,job.getFilters(false));
		return ip.process(overwriteIfExists);
	}

	protected boolean processVideo(Job job, JobProgress.JobProgressObserver jobProgressObserver,
											JobPerformance.JobPerformanceObserver jobPerformanceObserver, 
											boolean forceAnalysis,
											boolean overwriteIfExists){
		return processVideo(job, jobProgressObserver,jobPerformanceObserver, forceAnalysis,() -> getVideoProcessor(job), overwriteIfExists);
	}
	/**
	 * newVproc makes a processor of one kind; each attempt gets a new one.
	 */
	public final boolean processVideo(Job job, JobProgress.JobProgressObserver jobProgressObserver,
											JobPerformance.JobPerformanceObserver jobPerformanceObserver, 
											boolean forceAnalysis,
											Supplier<VideoProcessor> newVproc,
											boolean overwriteIfExists){
		// A fresh processor is taken from the supplier on each call, and each retry calls this
		// method again, so analysis also runs again before the new attempt.
		VideoProcessor vproc=newVproc.get();
		log("\n\nProcess video: "+job.getInputFile().getFileName()+"\n\n");
		logJobXml(job);
		if (forceAnalysis || job.getJobParts().needsAnalysis()){
			runningVa=new VideoAnalyzer(job);
			if (jobProgressObserver!=null){
				runningVa.observersProgress.add(jobProgressObserver);
			}
			runningVa.process();
			runningVa=null;
		}
		
		// An analysis-only processor stops here, returning false after analysis.
		if (!canceled && !analysisOnly){
			runningVp=vproc;
			if(jobProgressObserver!=null){
				runningVp.observersProgress.add(jobProgressObserver);
			}
			if(jobPerformanceObserver!=null){
				runningVp.observersPerformance.add(jobPerformanceObserver);
			}
			// Errors come back as a returned Exception, not a thrown one; null means success.
			Exception e=runningVp.process(overwriteIfExists);
			if (e!=null){
				runningVp=null;
				retries--;
				if (retries>=0){
					log("---RETRYING VideoProc after error----, err="+e.getMessage());
					getContext().getTools().threadTools.sleep(WAIT_BETWEEN_RETRIES_MS);
					return processVideo(job,jobProgressObserver, jobPerformanceObserver, forceAnalysis, newVproc, overwriteIfExists);
				}else{
					log("---CANCEL VideoProc after retrying----, err="+e.getMessage());
					showCancelledWithErrorMessage(job, e, jobProgressObserver);
					return false;
				}
			}
			runningVp=null;
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Chooses the headline by searching the exception text with its stack trace: first for a
	 * write-permission marker, then for OpenCV's out-of-memory text, and otherwise uses a generic
	 * label. The message is built as headline, file name and trace, separated by double breaks. It
	 * goes out only through the observer; without one, the log line is the only trace.
	 */
	private void showCancelledWithErrorMessage(Job job, Exception e,JobProgress.JobProgressObserver jobProgressObserver){
		String eStringWithStackTrace=new StringTools(getContext()).toStringWithStackTrace(e);
		String message="";
		if (eStringWithStackTrace.indexOf("perm_denied_write")>=0){//permission denied?
			message+=JavaApplication.getLabel("permdenw");
		}else if (eStringWithStackTrace.indexOf(ERR_OPENCV_OOM)>=0){
			message+="OpenCV OutOfMemory Error";
		}else{
			message+=JavaApplication.getLabel("videoprocerror");
		}
		message+=new StringTools(getContext()).BR+new StringTools(getContext()).BR;
		message+=job.getInputFile().getFileName()+new StringTools(getContext()).BR+new StringTools(getContext()).BR;
		message+=eStringWithStackTrace;
		Exception trig=new Exception(message);
		if (jobProgressObserver!=null){
			jobProgressObserver.invoke(new JobProgress(trig));
		}
	}
}
