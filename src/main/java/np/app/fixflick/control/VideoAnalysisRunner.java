/*
 * Runs an analysis-only pass for a single job through the export progress dialog and reports
 * completion through an optional callback. checkAnalysisResult is used afterwards: it turns off
 * shake fixing on the job and all its cut sections when frame transform data is missing, and it
 * reports whether any requested result was absent.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

public class VideoAnalysisRunner extends ContextOwner {
	private final Job job;

	public VideoAnalysisRunner(Job j) {
		super(j.getContext());
		
		this.job = j;
	}

	/**
	 * Open popovers are closed first. The callback may be null; it receives true unless the dialog
	 * was cancelled. If an exception is thrown, the callback receives false.
	 */
	public void analyzeVideo(final Delegs.BooleanObserver callback) {
		try {
			PopOverCreator.getInstance(getContext()).closeAllPops();

			FxRootControl fxrc = FxTools.getInstance(getContext())
					.load(AppFace.get().getFxml("ExportProgressDialog"));
			final ExportProgressDialog epd = ((ExportProgressDialog) fxrc.controller);
			// The dialog expects a map from job to job list; here it holds one entry that maps the
			// job to a list of just itself.
			HashMap<org.op.video.job.Job, List<org.op.video.job.Job>> jobsMap = new HashMap<org.op.video.job.Job, List<org.op.video.job.Job>>();
			List<org.op.video.job.Job> jl = new ArrayList<org.op.video.job.Job>();
			jl.add(job); // examine only this single file

			jobsMap.put(job, jl);
			epd.setJobs(jobsMap, "");
			epd.setAnalysisOnly(true);

			String title = JavaApplication.getLabel("canalyze2");
			epd.show(fxrc, title, false, new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						// Runs when the dialog closes, through the Runnable passed to show.
						callback.invoke(!epd.isCanceled());
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.invoke(false);
			}
		}
	}

	/**
	 * Returns true when any requested result is missing. A missing histogram is only reported, but
	 * missing frame transforms also disable shake. For example, wantsFixShake true with a null
	 * frame list turns shake off everywhere and returns true.
	 */
	public boolean checkAnalysisResult(boolean wantsFixShake, boolean wantsHistogram) {
		boolean changed = false;
		if (wantsFixShake && job.getAnalysisData().getFrameTransList() == null) {
			job.getJobParts().getShake().setEnabled(false);
			for (CutSection cs : job.getCutSections().getList()) {
				cs.getJobParts().getShake().setEnabled(false);
			}
			changed = true;
		}
		if (wantsHistogram && job.getAnalysisData().getHistogramMinMax() == null) {
			changed = true;
		}
		return changed;
	}
	
}
