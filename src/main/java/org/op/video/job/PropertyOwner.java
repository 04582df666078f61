/*
 * Gives settings classes a context and an optional owning job, plus two listeners for their
 * properties. jobChange calls job.changed(false), and jobChangeNoTrigger calls job.changed(false,
 * false); both do nothing without a job.
 */
package org.op.video.job;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;

public abstract class PropertyOwner extends ContextOwner{
	protected final NpPropertyListener jobChange =  new NpPropertyListener() {		
		@Override
		public void invoke(NpProperty source, Object newVal) {
			if (PropertyOwner.this.job != null) PropertyOwner.this.job.changed(false);

		}
	};
	
	protected final NpPropertyListener jobChangeNoTrigger =  new NpPropertyListener() {		
		@Override
		public void invoke(NpProperty source, Object newVal) {
			if (PropertyOwner.this.job != null) PropertyOwner.this.job.changed(false, false);
		}
	};
	
	protected  Job job;

	/**
	 * With a context only, job stays null, so both listeners are no-ops.
	 */
	public PropertyOwner(IContext ctx ) {
		super(ctx);
		this.job = null;
	}
	public PropertyOwner(Job j ) {
		super (j.getContext());
		this.job = j;
	}
}
