/*
 * Links the first cut section of each selected video job, so trimming one section moves the
 * others. A new start is copied at the same time in seconds; a new end is placed at the same
 * distance from the end of the video. Each value is converted to the other job's frames and
 * clamped. doBinding removes the old listeners, then, for two or more jobs, attaches start and end
 * listeners to the first section of each non-image job. updatingCsm marks the section being
 * written, so its own listener does not propagate the change back.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

public class JobsPaneSectionsBinder extends ContextOwner {

	List<CutSection> linkedCsms = new ArrayList<CutSection>();
	List<NpPropertyListener> createdClns = new ArrayList<NpPropertyListener>();
	private CutSection updatingCsm = null;

	public JobsPaneSectionsBinder(IContext ctx) {
		super(ctx);
	}

	public void doBinding(ObservableList<Job> jms) {
		try {
			unbind();
			linkedCsms.clear();
			createdClns.clear();
			if (jms.size() > 1) {
				for (Job jm: jms)
					if(jm!=null && !jm.getInputFile().isImage()){
						// Images are skipped and only the section at index 0 is linked. A job with
						// no sections throws here, which ends binding for the jobs after it.
						final CutSection csm = jm.getCutSections().get(0);

						NpPropertyListener clnEnd = new NpPropertyListener() {
							@Override
							public void invoke(NpProperty source, Object newVal) {
								handleEndChanged(csm, (Integer) newVal);
							}
						};
						csm.endFrameProperty().addListener(clnEnd);
						createdClns .add( clnEnd );

						NpPropertyListener clnStart = new NpPropertyListener() {
							@Override
							public void invoke(NpProperty source, Object newVal) {
								handleStartChanged(csm, (Integer) newVal);
							}
						};
						csm.startFrameProperty().addListener(clnStart);
						createdClns .add( clnStart );

						linkedCsms.add(csm);
					}
			}
		} catch (Exception e) {
			log(e);
		}
	}

	private void handleEndChanged(CutSection source, int newValue) {

		try {

			if (source == updatingCsm) {
				return;
			}

			Job job = source.getJob();
			double posT = newValue / job.getFps();
			double duration = job.getVideoInfo().getDuration() / 1000.0;
			// Example: end frame 270 at 30 fps is 9 s; in a video of 10 000 ms, deltaT is 1 s. A
			// linked 20 s job at 25 fps gets sec 19 and end frame 475, clamped between its start
			// frame and getFramesCount(false).
			double deltaT = duration - posT;

			// keep the same distance to the end of the video in all linked sections
			for (CutSection cs: linkedCsms) {
				if (cs != null && cs != source) {
					Job csj = cs.getJob();
					double sec = csj.getVideoInfo().getDuration() / 1000.0 - deltaT;
					int csend = (int) (sec * csj.getFps());
					csend = MathTools.clamp(csend, cs.startFrameProperty().get(), csj.getFramesCount(false));
					// Marking the target first makes its own end listener return at once when set
					// fires, so the change does not spread back. The finally block clears the mark
					// even if set throws.
					updatingCsm = cs;
					try {
						cs.endFrameProperty().set(csend);
					} finally {
						updatingCsm = null;
					}
				}
			}

		} catch (Exception ex) {

		}
	}

	private void handleStartChanged(CutSection source, int newValue) {

		try {
			if (source == updatingCsm) {
				return;
			}

			// Start is matched by absolute time. Example: frame 60 at 30 fps is 2 s, which gives
			// frame 50 in a 25 fps job, clamped between 0 and that section's end frame.
			double sec = newValue / source.getJob().getFps();
			for (CutSection cs: linkedCsms) {
				if (cs != null && cs != source) {
					int csstart = (int) (sec * cs.getJob().getFps());
					csstart = MathTools.clamp(csstart, 0, cs.endFrameProperty().get());

					updatingCsm = cs;
					try {
						cs.startFrameProperty().set(csstart);
					} finally {
						updatingCsm = null;
					}
				}
			}

		} catch (Exception ex) {

		}

	}

	private void unbind() {

		try {

			// Tries every created listener against both frame properties of every linked section,
			// because createdClns does not record which section each listener belongs to.
			// doBinding clears both lists afterwards.
			for (CutSection csm: linkedCsms) {
				if (null != csm) {
					for (NpPropertyListener cln: createdClns) {
						csm.endFrameProperty().removeListener(cln);
						csm.startFrameProperty().removeListener(cln);
					}
				}
			}

		} catch (Exception ex) {
			log(ex);
		}
	}

}
