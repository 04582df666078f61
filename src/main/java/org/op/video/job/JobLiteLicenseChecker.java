/*
 * Sets out what a checker for paid features under a lite license must answer, and hands out one
 * checker per context. The first getInstance call for a context picks the class named by an
 * application property and caches that instance. Later changes to the property therefore have no
 * effect on that context.
 */
package org.op.video.job;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.general.InstanceByName;
import org.op.video.job.jobparts.JobPart;

public abstract class JobLiteLicenseChecker extends ContextOwner{
	private static SingletonsPerContext<JobLiteLicenseChecker> theInstances=new SingletonsPerContext<JobLiteLicenseChecker>();
    public JobLiteLicenseChecker(IContext ctx){
        super(ctx);
    }

    public static JobLiteLicenseChecker getInstance(IContext ctx){
		JobLiteLicenseChecker jlc=theInstances.get(ctx);
		if (jlc==null){
			String classname=ctx.getApp().getPropertyString("jllcwm");//class name of a custom checker, default one otherwise
			// The default checker is built before the lookup as the fallback argument. The cast
			// throws ClassCastException if the named class does not extend JobLiteLicenseChecker.
			Object instance=InstanceByName.getInstance(ctx,classname,new JobLiteLicenseCheckerDefault(ctx),false);
			jlc=(JobLiteLicenseChecker)instance;
			theInstances.put(ctx,jlc);
		}
		return jlc;
    }

	public abstract boolean hasPaidFeatureWithLiteLicense(Job j);
	public abstract boolean isPaidFeatureWithLiteLicense(JobPart jp);
	public abstract boolean canFix(Job j);
	public abstract void doFix(Job j);
	public abstract boolean isKeyDependent();
}
