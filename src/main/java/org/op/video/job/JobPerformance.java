/*
 * Gives performance observers a read-only view of a running Image2Process: the computing times and
 * the frame index come straight from it. A frame counts as output once its output multiply count
 * is above zero.
 */
package org.op.video.job;

import java.util.List;

import org.op.video.processor.ComputingTime;
import org.op.video.processor.Image2Process;

public class JobPerformance{
	/**
	 * Observer for performance measurements
	 */
	public interface JobPerformanceObserver{
		void invoke(JobPerformance progress);
	}
	private final Image2Process i2p;
	public JobPerformance(Image2Process i2p){
		this.i2p=i2p;
	}
	public List<ComputingTime> getComputingTimes(){
		return i2p.getComputingTimes();
	}
	public int getFrameIndex(){
		return i2p.getFrameIndex();
	}
	public boolean isFrameOutputted(){
		return (i2p!=null && i2p.getOutputMultiplyCount()>0);
	}
}
