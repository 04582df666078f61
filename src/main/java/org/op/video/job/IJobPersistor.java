package org.op.video.job;

/**
 * Loads and saves the settings of a job.
 */
public interface IJobPersistor {

	/**
	 * @return true if saved settings were found and loaded into the job
	 */
	boolean loadSettings(Job j);

	void saveSettings(Job j, boolean isUndoingOrRedoing);
}
