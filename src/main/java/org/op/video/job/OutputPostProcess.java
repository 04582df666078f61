package org.op.video.job;

/**
 * A step run once after a job's output has been written completely (not after a cancelled export).
 */
public interface OutputPostProcess {

	void run();
}
