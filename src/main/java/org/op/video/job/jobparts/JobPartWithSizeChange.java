/*
 * Wraps a change to a size-affecting setting so that observers in obsSizeChanged are notified
 * afterwards. The adjusted size is read before the change runs. Observers are called only if that
 * read succeeded, the part is enabled, and the part was not built for a cut section. Nothing
 * compares the size before and after, so observers fire even when the size did not change.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.opencv.core.Size;

abstract class JobPartWithSizeChange extends JobPart {

	private boolean isForCutSection = false;
	public List<Delegs.VoidObserver> obsSizeChanged = new ArrayList<Delegs.VoidObserver>();

	public JobPartWithSizeChange(Job job, boolean updateJobThumbnail, boolean isForCutSection) {
		super(job, updateJobThumbnail);
		this.isForCutSection = isForCutSection;
	}

	/**
	 * If reading the size beforehand throws, the runnable still runs, but no notification follows.
	 */
	protected void adjustSizeAffectingSetting(Runnable r) {
		Size sbefore = null;
		try {
			sbefore = getAdjustedSize();
		} catch (Exception e) {}
		r.run();
		if (sbefore!=null) {
			Size safter = getAdjustedSize();
			handleSizeChange(sbefore, safter);
		}
	}

	public abstract Size getAdjustedSize();

	private void handleSizeChange(Size s1, Size s2) {
		if (isEnabled()) {
			triggerSizeChange();
		}
	}

	private void triggerSizeChange() {
		// Parts built for a cut section never notify, even when they are enabled.
		if (isForCutSection) {
			return;
		}
		for(Delegs.VoidObserver  vo : obsSizeChanged) {
			vo.invoke();
		}
	}
}
