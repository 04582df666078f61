package org.op.video.processor;

/**
 * One timing entry: the name of a processing step and how many milliseconds it took.
 */
public class ComputingTime {
	public final String process; //what is the step that is being processed
	public final long durationMs; //the time it took to process it in ms
	
	public ComputingTime(String proc, long duration) {
		process = proc;
		durationMs = duration;
	}

}
