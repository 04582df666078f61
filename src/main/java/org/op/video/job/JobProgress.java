/*
 * Immutable snapshot sent to JobProgressObserver. It is either a progress report with a
 * description, frame number, progress value and analysis flag, or an error report with only a
 * message. The error form leaves description null and the numbers at zero.
 */
package org.op.video.job;

import org.op.tools.app.JavaApplication;

public class JobProgress{
	/**
	 * Observer for progress bars, etc.
	 */
	public interface JobProgressObserver{
		void invoke(JobProgress progress);
	}

	public final String description;
	public final int frameNumber;
	public final double progress;
	public final String localizedExceptionMessage;
	public final boolean isAnalyzing;
	public JobProgress(Exception ex){
		this.description=null;
		this.frameNumber=0;
		this.progress=0;
		this.isAnalyzing=false;
		// A JobProcessException carries a label id, so its message is resolved through
		// JavaApplication.getLabel and prefixed with the class name. Other exceptions keep their
		// raw message, which may be null.
		if (ex instanceof JobProcessException){
			this.localizedExceptionMessage=ex.getClass().getName()+" "+JavaApplication.getLabel(ex.getMessage());
		}else{
			this.localizedExceptionMessage=ex.getMessage();
		}
	}
	public JobProgress(String descript,int currentFrame,double jobProg, boolean analyze){
		this.description=descript;
		this.frameNumber=currentFrame;
		this.progress=jobProg;
		this.localizedExceptionMessage=null;
		this.isAnalyzing=analyze;
	}
}
