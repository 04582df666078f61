/*
 * Abstract base for one processing step of a job, tied to the job's context. Each part holds an
 * enabled flag as an observable property. Changing that flag first notifies the observers in
 * obsEnabledChanged and then marks the job changed, requesting a thumbnail refresh when
 * doUpdateJobThumbnail is set. Subclasses attach jobChange or jobChangeNoTn to their own
 * properties so any edit marks the job changed. They also supply the step's filters, availability,
 * analysis needs and reset.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

abstract public class JobPart extends CvContextOwner {
	
	protected Job job;
	
	protected final NpPropertyListener jobChange = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty source, Object newVal) {
			// doUpdateJobThumbnail is read each time the listener fires, so the value set in the
			// constructor applies to every later change.
			getJob().changed(doUpdateJobThumbnail);
		}
	};
	
	/**
	 * Used for properties whose edits should mark the job changed without refreshing its
	 * thumbnail.
	 */
	protected final NpPropertyListener jobChangeNoTn = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty source, Object newVal) {
			getJob().changed(false);
		}
	};
	
	private final NpPropertyListener enableChange = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty source, Object newVal) {
			triggerEnabledChanged();
			getJob().changed(doUpdateJobThumbnail);
		}
	};
	
	public final List<Delegs.VoidObserver> obsEnabledChanged = new ArrayList<>();	

	protected NpPropertyBoolean enabled = new NpPropertyBoolean(enableChange,false);
	
	protected boolean doUpdateJobThumbnail = true;
	
	public JobPart(Job job, boolean updateJobThumbnail) {
		super(job.getContext());
		setJob(job);
		// Assigned after super and setJob; the listeners only read it when they fire.
		doUpdateJobThumbnail = updateJobThumbnail;
	}	

	public void copyTo(JobPart jp) {
		// The base version copies nothing; it only writes a log entry through the target part's
		// job context.
		jp.getJob().getContext().log("JobPart.copyTo() not implemented for " + this);
	}	

	public NpPropertyBoolean enabledProperty() {
		return enabled;
	}

	public final List<FilterBase> getFilters(boolean forPreview) {
		return getFilters(forPreview, null);
	}

	public abstract List<FilterBase> getFilters(boolean forPreview, Size visibleCropSize);

	public Job getJob() {
		return job;
	}
	
	abstract public boolean isAvailable();
		
	public boolean isEnabled() {
		return enabled.get();
	}

	protected boolean isImageJob() {
		// A missing job or input file counts as not an image.
		if(job==null || job.getInputFile()==null) {
			return false;
		}
		return job.getInputFile().isImage();
	}
	
	public boolean isInternalProcessing() {
		return true;
	}

	public abstract boolean needsAnalysis();

	public abstract void reset();

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}



	public void setJob(Job j) {
		this.job = j;
	}
	
	private void triggerEnabledChanged() {
		for(Delegs.VoidObserver obs : this.obsEnabledChanged) {
			// Null entries in the observer list are skipped.
			if(obs!=null) {
				obs.invoke();
			}
		}
	}	
}
