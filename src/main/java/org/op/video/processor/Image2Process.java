/*
 * Carries one frame through the pipeline: the OpenCV Mat held as the queue element, its frame
 * index, the job, an optional cut section, a string-keyed metadata map and a log of per-step
 * computing times. getJobParts prefers the cut section's merged parts over the job's, and
 * setCutSectionFromJob chooses that section from the frame index. setMat releases the Mat it
 * replaces, so the element owns its image.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;

public class Image2Process extends QueueElement {
	
	public static final String CROPSIZE ="cropsize"; // save the size of the crop when using double cropping
	public static final String CALIBDATA ="calibdata";
	
	public static final String ORIGINALFRAME = "originalframe";
	public static final String ORIGINALREADSIZE = "originalreadsize"; //the size in which the frames were read

	
	public final HashMap<String, Object> metaData;
	private final Job job;
	private CutSection cutSection;
	private final int frameIndex;
	private int outputMultiplyCount=1;
	private final List<ComputingTime> computingTimes=new ArrayList<ComputingTime>(); 
	
	protected final CvTools cvt=CvTools.getInstance(getContext());
	

	/**
	 * The metadata map is stored by reference, so callers that pass the same map share its
	 * entries.
	 */
	public Image2Process(int idx, int frameIndex, Mat img,  HashMap<String, Object> meta, Job j, CutSection cs) {
		super(j.getContext(), idx, img);
		this.metaData=meta;
		this.job=j;
		this.cutSection=cs;
		this.frameIndex=frameIndex;
	}
	
	public Image2Process(int idx, int frameIndex, Mat img,  Job j) {
		this(idx, frameIndex, img, new HashMap<String, Object>(), j, null);
	}
	public Image2Process(int idx, int frameIndex,Mat img,  Job j, CutSection cs) {
		this(idx, frameIndex, img, new HashMap<String, Object>(), j, cs);
	}

	public List<ComputingTime> getComputingTimes() {
		return computingTimes;
	}

	public CutSection getCutSection() {
		return cutSection;
	}
	
	public int getFrameIndex() {
		return frameIndex;
	}
	
	public Job getJob() {
		return job;
	}
	
	public JobParts getJobParts(){
		JobParts jps=job.getJobParts();
		if(this.cutSection!=null)
			jps=cutSection.getMergedJobParts();
		return jps;
	}
	public Mat getMat() {
		return (Mat) element;
	}

	public HashMap<String, Object> getMeta() {
		return metaData;
	}
	
	public Object getMeta(String name) {
		return metaData.get(name);
	}

	public int getOutputMultiplyCount() {
		return outputMultiplyCount;
	}

	public void setComputingTime(String step, long millisec) {
		computingTimes.add(new ComputingTime(step, millisec));
	}

	public void setCutSection(CutSection cutSection) {
		this.cutSection = cutSection;
	}
	public void setCutSectionFromJob() {
		int frameIdx=getFrameIndex();
		// Clamping keeps the lookup in range: with 100 frames, index 120 becomes 99 and -3 becomes
		// 0.
		frameIdx=MathTools.clamp(frameIdx, 0, job.getFramesCount()-1);
		for(CutSection cs: job.getCutSections().getList()){
			// A section covers start inclusive to end exclusive, and the first enabled match in
			// list order wins; if no section matches, the current cut section stays unchanged.
			if (cs!=null && cs.isEnabled() && frameIdx>=cs.getStartFrame() && frameIdx<cs.getEndFrame()){
				setCutSection(cs);
				break;
			}
		}
		
	}
	public void setMat(Mat m) {
		// Setting the same Mat again does nothing; otherwise the old Mat is released before the
		// new one is stored, so callers must not keep using it.
		if(element != m){
			if(element!=null)
				cvt.release( (Mat)element);
			element=m;
		}
	}
	
	public void setMeta(String name, Object val) {
		metaData.put(name, val);
	}
	
	public void setOutputMultiplyCount(int outputMultiplyCount) {
		this.outputMultiplyCount = outputMultiplyCount;
	}

}
