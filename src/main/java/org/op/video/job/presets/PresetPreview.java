/*
 * Renders a preset preview: clones the job of i2p, keeps its image flag, optionally resets the
 * clone's parts, applies the preset, and lets Preview fit the result to fitW by fitH.
 */
package org.op.video.job.presets;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.opencv.core.Mat;

public class PresetPreview {

	public Mat getPresetPreview(Preset preset,Image2Process i2p,int fitW,int fitH,boolean useCleanDummy){	
		Job dummyJob = (Job)i2p.getJob().clone();
		dummyJob.getInputFile().setIsImage(i2p.getJob().getInputFile().isImage());
		try{
			if(useCleanDummy){dummyJob.getJobParts().reset();}
		}catch(Exception e){}
		preset.apply(dummyJob);
		
		return new Preview().getPreview(dummyJob, i2p, fitW, fitH);
		
	}
	
}
