/*
 * Imports media files as Jobs, one item per call, on a thread pool of size one, and collects them
 * in readJobs. Each item is turned into a file name with String.valueOf and passed to the
 * context's JobFactory. A failed import is logged and reported as false. reset clears the list
 * along with the base processor's state.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.threading.ThreadedProcessor;

@Deprecated
public class JobCreatorTp extends ThreadedProcessor{
	final List<Job> readJobs=new ArrayList<Job>();
	protected JobCreatorTp(IContext ctx) {
		super(ctx);
	}
	@Override
	protected int getThreadPoolSize() {
		return 1;
	}
	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}
	@Override
	protected boolean doProcess(Object o){
		String file=String.valueOf(o);
		try{
			// The factory may return a Job that it had already cached for this name, so readJobs
			// can hold the same instance more than once.
			Job j=JobFactory.getInstance(getContext()).getJob(file);
			readJobs.add(j);
			return true;
		}catch(JobCreateException e){
			log(e);
			return false;
		}
	}
	public List<Job> getReadJobs(){
		return readJobs;
	}
	@Override
	public void reset(){
		super.reset();
		readJobs.clear();
	}
}
