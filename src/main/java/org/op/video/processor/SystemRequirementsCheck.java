package org.op.video.processor;

import java.util.Iterator;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.opencv.core.Size;

/**
 * Finds jobs whose output is larger than HD while the system has less RAM than the HD threshold, so the user can be warned.
 */
public class SystemRequirementsCheck extends ContextOwner{
	
	public static boolean ENABLED=false; // the check is switched off by default
	
	/**
	 * 2,073,600 pixels. Only strictly more counts as larger, so 1920x1080 and 1080x1920 pass.
	 */
	private static final int HDRES = 1920*1080;
	/**
	 * Compared with systemRamMb, so this is 8000 MB.
	 */
	private static final int RAM_THRESH_HD = 8000;  // >= 8 GB ram
	
	private final long systemRamMb;// in MB
	
	public SystemRequirementsCheck(IContext ctx) {
		super(ctx);
		systemRamMb=getContext().getTools().osTools.getRAMMb();
	}
	
	public String getWarnText() {
    	return JavaApplication.getLabel("sysreqtext");
    }
	
    public String getWarnTitle() {
    	return JavaApplication.getLabel("sysreqtitle");
    }
    
    
    /**
     * Returns the first offending job. It returns null when the check is disabled, RAM is
     * sufficient, nothing exceeds HD, or an exception is thrown. A merged output that is too large
     * is blamed on the first job; with an empty list this throws and is logged.
     */
    public Job getJobNotMeetingRequirements(List<Job> jobsToProcess, OutputSettings outputSettingsMerge){
    	
    	if(!ENABLED) return null;
    	
    	try {
    		if(isEnoughRamForMoreThanHd())
    			return null; //we have enough ram for more than hd 1920*1080 (ignore the cutsections)
    		
    		//we have not enough ram for >hd
    		
    		if(outputSettingsMerge!=null && this.isOutputLargerThanHd(outputSettingsMerge))
    			return jobsToProcess.get(0); //if the output size is larger than hd
    		
    		for(Job j : jobsToProcess){
    			if(isVideoLargerThanHd(j))
    				return j;
    		}
    		
		} catch (Exception ex) {
			log(ex);
		}
    	return null;
    }
	
	private boolean isEnoughRamForMoreThanHd(){
		return systemRamMb>= SystemRequirementsCheck.RAM_THRESH_HD;
	}
	
	private boolean isOutputLargerThanHd(OutputSettings os){
		Size outSize=os.getOutSize();
		// 3840x2160 gives 8,294,400, which is larger than HD.
		int pixels= (int) (outSize.width*outSize.height);
		return pixels>HDRES;
	}
	
	
	/**
	 * Image inputs never count; only video outputs above HD do.
	 */
	private boolean isVideoLargerThanHd(Job j) {
		try {
			boolean largerThanHd = isOutputLargerThanHd(j.getOutputSettings());
			boolean isVideo=!j.getInputFile().isImage();
			return isVideo && largerThanHd ;
		} catch (Exception ex) {
			log(ex);
		}
		return false;
	}
	
}
