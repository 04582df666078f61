/*
 * Fallback checker: every query answers false and doFix does nothing, so no job or job part is
 * ever reported as needing a paid feature.
 */
package org.op.video.job;

import org.op.tools.app.IContext;
import org.op.video.job.jobparts.JobPart;

public class JobLiteLicenseCheckerDefault extends JobLiteLicenseChecker{
    public JobLiteLicenseCheckerDefault(IContext ctx){
        super(ctx);
    }

	@Override
	public boolean hasPaidFeatureWithLiteLicense(Job j){
		return false;
	}
	@Override
	public boolean isPaidFeatureWithLiteLicense(JobPart jp){
		return false;
	}
	@Override
	public boolean canFix(Job j){
		return false;
	}
	@Override
	public void doFix(Job j){
	}
	@Override
	public boolean isKeyDependent(){
		return false;
	}

}
