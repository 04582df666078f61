package org.op.video.project;

import org.op.video.job.Job;

/**
 * You can create a project from scratch using {@link Project}'s constructor or
 * you can use this class {@link ProjectFactory} to create it from an existing
 * object like a {@link Job}
 */
public class ProjectFactory {

	/**
	 * Only the job's context carries over; name, timeline and output settings stay unset.
	 */
	public static Project fromJob(Job j) {

		return new Project(j.getContext());
	}
}
