/*
 * Runs a flattened list of video jobs one after another on a worker thread, either exporting them
 * or only analysing them, while a pseudo-modal dialog shows per-job progress, overall progress,
 * estimated remaining time and per-frame computing times. setJobs must be called first to fill the
 * job list and output folder. init then stops the player and calls beginExport, which warns about
 * too-short cut sections, asks whether existing output files may be overwritten, and starts the
 * worker loop. Processor observers hand their updates to the FX thread through Platform.runLater.
 * After the loop, the finished dialog is shown only if no job failed, and the dialog always
 * closes. The cancel button sets a volatile flag that the loop checks, cancels the running
 * processor and closes at once.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobPerformance;
import org.op.video.job.JobProcessor;
import org.op.video.job.JobProgress;
import org.op.video.job.JobTools;
import org.op.video.job.OutputSettings;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.ComputingTime;

/**
 * Subclasses can change behaviour through the protected hooks breakIfTooShort, getJobProcessor,
 * showTooShortWarning, getDisplayedFileName and the replaceable finished-dialog runnable.
 */
public class ExportProgressDialog extends PseudoModalDialog {

	// ------------------------------------------------------------------------
	private static final String LBL_REMAINING = FxApp.getLabel("cremaining");
	// ------------------------------------------------------------------------
	@FXML
	public VBox fxVbox;
	@FXML
	public ScrollPane fxSpPerfData;
	@FXML
	public TextFlow fxTfPerfData;
	@FXML
	public ProgressBar fxProgressBarTotal;
	@FXML
	public ProgressBar fxProgressBarCurrent;
	@FXML
	public GridPane fxGridPane;
	@FXML
	public Label fxLabelCurrent;
	@FXML
	public Label fxLabelAction;
	@FXML
	public Label fxLblRemaining;
	@FXML
	public Label fxLbOverall;
	@FXML
	public Label fxLblPercent;
	@FXML
	public Label fxLbPerf;
	@FXML
	public Button fxBtnCancel;
	// ------------------------------------------------------------------------
	protected boolean isAnalysisOnly = false;
	/**
	 * Holds the processor of the job now running, replaced for each job by the worker, so the
	 * cancel handler on the FX thread can stop it.
	 */
	JobProcessor jp = null;
	/**
	 * Written on the FX thread by the cancel handler and read by the worker loop before and after
	 * each job, hence volatile.
	 */
	private volatile boolean userCanceled = false;
	/**
	 * Only jobs that returned success and were not cancelled are added here. It is appended to
	 * from the worker thread and read on the FX thread when the finished dialog is built.
	 */
	final List<Job> finishedJobs = Collections.synchronizedList(new ArrayList<>());
	/** Jobs run to the end, failed ones included; they drive the overall progress. */
	private volatile int processedJobs = 0;
	/**
	 * Processing order is the order setJobs builds here, and its size is the denominator of the
	 * overall progress.
	 */
	private final List<Job> jobs = new ArrayList<>();
	protected String outFolder = "";
	/**
	 * Start of the current timing window for the remaining-time estimate. It is reset when a job
	 * starts and when progress falls back near zero.
	 */
	private long currentExportBeginTimestamp = System.currentTimeMillis();
	/**
	 * Starts at 1 so that the first report below 0.1 counts as a restart and resets the timestamp.
	 */
	private double lastSetCurrentProgress = 1;
	/**
	 * Records whether the performance label and scroll pane are currently children of the VBox, so
	 * they are not inserted twice.
	 */
	boolean computingTimesPerFrameVisible = true;
	private boolean processedOk = true;
	private boolean isShowFinishedMessage = true;
	protected Runnable beforeShowFinished = null;
	// ------------------------------------------------------------------------
	protected Runnable runShowExportFinishedDialog = new Runnable() {
		@Override
		public void run() {
			try {
				String title = JavaApplication.getLabel("export");
				FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ExportFinishedDialog"));
				ExportFinishedDialog ed = (ExportFinishedDialog) fxrc.controller;
				ed.setData(outFolder, getExportedFiles(finishedJobs));
				ed.show(fxrc, title, false, null);
			} catch (Exception ex) {
				getContext().log(ex);
			}
		}
	};

	// ------------------------------------------------------------------------
	public ExportProgressDialog(IContext ctx) {
		super(ctx);
	}

	// ------------------------------------------------------------------------
	private void beginExport() {
		// Resets all per-run state, because init calls this each time the dialog opens.
		userCanceled = false;
		fxProgressBarCurrent.setProgress(0);
		if (null != fxProgressBarTotal)
			fxProgressBarTotal.setProgress(0);
		if (null != fxLblRemaining)
			fxLblRemaining.setText("");

		finishedJobs.clear();
		processedJobs = 0;
		currentExportBeginTimestamp = System.currentTimeMillis();
		// The warning is shown whenever a short section exists. The base breakIfTooShort returns
		// false, so the export then continues unless a subclass overrides it.
		boolean hasTooShort = checkForTooShortSections();
		if (hasTooShort && breakIfTooShort()) {
			close();
			return;
		}

		checkOverwriteExistingFiles(new YesNoCancelDialogHandler() {
			@Override
			public void handle(int resp) {
				// Response 0 closes without exporting and 4 enables overwriting. The 5 that
				// checkOverwriteExistingFiles passes when nothing needs asking proceeds with
				// overwrite false.
				if (resp == 0) {
					close();
					return;
				}

				final boolean overwrite = resp == 4;

				// The processor may call these observers off the FX thread. Both forward to
				// methods that post their UI work with Platform.runLater.
				JobProgress.JobProgressObserver videoJobObserver = new JobProgress.JobProgressObserver() {
					@Override
					public void invoke(JobProgress jp) {
						setProgressCurrent(jp);
					}
				};
				JobPerformance.JobPerformanceObserver videoPerformanceObserver = new JobPerformance.JobPerformanceObserver() {
					@Override
					public void invoke(JobPerformance jp) {
						setPerformanceInfo(jp);
					}
				};

				FxTools.getInstance(getContext()).runInWorker(new Runnable() {

					@Override
					public void run() {
						// Waits 2.5 s on the worker before the first job starts, while the dialog
						// is already showing.
						getContext().getTools().threadTools.sleep(2500);
						for (Job jm : jobs) {
							if (userCanceled)
								break;
							// A fresh processor is created for each job through the overridable
							// factory and stored in jp, so a cancel reaches the one currently
							// running.
							jp = getJobProcessor(jm);
							showNextJob(jm);
							boolean ok = jp.process(jm, videoJobObserver, videoPerformanceObserver, isAnalysisOnly, overwrite);
							// A failed job clears the flag for the rest of the run, so the finished
							// dialog is only shown when every processed job succeeded.
							setProcessedOk(isProcessedOk() && ok);
							// Checked again after process returns, so a cancelled job is neither
							// counted in processedJobs nor added to finishedJobs.
							if (userCanceled)
								break;
							processedJobs++;
							if (ok)
								finishedJobs.add(jm);
						}
					}
				}, new Runnable() {
					@Override
					public void run() {
						// Runs after the worker loop ends. The dialog closes in every case, and
						// showExportFinished still applies its own cancel and analysis checks.
						if (isProcessedOk()) {
							showExportFinished();
						}
						close();
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------------
	protected boolean breakIfTooShort() {
		// Returning true makes beginExport close the dialog right after the too-short warning.
		return false;
	}

	// ------------------------------------------------------------------------
	private boolean checkForTooShortSections() {
		try {
			boolean hastooshort = false;
			for (Job jm : jobs) {
				for (CutSection cs : jm.getCutSections().getList()) {
					if (!cs.getJob().getInputFile().isImage() && cs.isEnabled() && (cs.getDurationFrames() < 2)) {
						hastooshort = true;
						break;
					}
				}
			}
			if (hastooshort) {
				showTooShortWarning();
			}
			return hastooshort;
		} catch (Exception ex) {
			log(ex);
			return false;
		}
	}

	// ------------------------------------------------------------------------
	private void checkOverwriteExistingFiles(YesNoCancelDialogHandler yncHandler) {

		if (isAnalysisOnly) {
			yncHandler.handle(5);
			return;
		}

		List<String> existingOutFiles = new ArrayList<>();
		for (Job jm : jobs) {
			OutputSettings os = jm.getOutputSettings();
			os.setOutputFolder(outFolder);
			String outfile = os.getOutputFile(false);
			if (new File(outfile).exists())
				existingOutFiles.add(outfile);
		}

		if (existingOutFiles.size() > 0) {
			String msg = JavaApplication.getLabel("ovr2");
			// The message is the "ovr2" text, a blank line, then one indented line per existing
			// path.
			msg += new StringTools(getContext()).BR + new StringTools(getContext()).BR;
			for (String s : existingOutFiles) {
				msg += "   " + s + new StringTools(getContext()).BR;
			}
			FxDialogs.getInstance(getContext()).yesNoCancel(JavaApplication.getLabel("ovr"), msg, yncHandler);
		} else {
			yncHandler.handle(5);
		}
	}

	@Override
	protected void close() {
		super.close();
		// Requests a garbage collection after the dialog closes.
		System.gc();
	}

	// ------------------------------------------------------------------------
	@FXML
	public void fxHandleBtnCancel() {
		if (!userCanceled) {
			userCanceled = true;
			fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
			fxBtnCancel.setDisable(true);
			if (jp != null) {
				log("\n\nUser cancelled processing.\n\n");
				jp.cancel();
			}
			close();
		}
	}

	// ------------------------------------------------------------------------
	protected String getDisplayedFileName(Job job) {
		String name = new File(job.getInputFile().getFileName()).getName();
		if (job.getAdditionalNamingInfo().length() > 0) {
			name += " - " + job.getAdditionalNamingInfo();
		}
		if (name == null || name.length() == 0) {
			name = job.getOutputSettings().getExplicitOutputFile() + "";
			name = getContext().getTools().fileTools.getFileName(name);
		}
		return name;
	}

	// ------------------------------------------------------------------------
	protected List<File> getExportedFiles(final List<Job> jobs) {
		List<File> files = new ArrayList<>();
		for (Job jm : jobs) {
			String outfile = jm.getOutputSettings().getWrittenOutputFile();
			files.add(new File(outfile));
		}
		return files;
	}

	// ------------------------------------------------------------------------
	public List<Job> getFinishedJobs() {
		return finishedJobs;
	}

	// ------------------------------------------------------------------------
	protected JobProcessor getJobProcessor(Job j) {
		return new JobProcessor(getContext(), outFolder, isAnalysisOnly);
	}

	// ------------------------------------------------------------------------
	private Node[] getPerfDataText(JobPerformance jobPerf) {
		List<Node> texts = new ArrayList<>();
		List<ComputingTime> computingTimes = jobPerf.getComputingTimes();
		for (int i = 0; i < computingTimes.size(); i++) {
			ComputingTime ct = computingTimes.get(i);
			if (ct.durationMs > 0) {
				String text = ct.process + " " + ct.durationMs + "ms";
				if (i < computingTimes.size() - 1)
					text += "  |  ";
				Text txt = new Text(text);
				Paint color = Color.GREEN;
				if (ct.durationMs > 150)
					color = Color.GREENYELLOW;
				if (ct.durationMs > 300)
					color = Color.YELLOW;
				if (ct.durationMs > 450)
					color = Color.GOLD;
				if (ct.durationMs > 600)
					color = Color.DARKORANGE;
				if (ct.durationMs > 900)
					color = Color.RED;
				txt.setFill(color);
				texts.add(txt);
			}
		}
		return texts.toArray(new Node[texts.size()]);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void init() {
		// stop the player before exporting
		VideoPlayerC.getInstance(getContext()).stop();

		// The overall bar and percentage row are collapsed in analysis-only mode.
		showHideOverallProgressBar(!isAnalysisOnly);
		beginExport();
	}

	public boolean isCanceled() {
		return userCanceled;
	}

	@Override
	protected boolean isPreventCloseApp() {
		return true;
	}

	// ------------------------------------------------------------------------
	private boolean isProcessedOk() {
		return processedOk;
	}

	public void setAnalysisOnly(boolean isAnalysisOnly) {
		this.isAnalysisOnly = isAnalysisOnly;
	}

	// ------------------------------------------------------------------------
	public void setJobs(HashMap<Job, List<Job>> jms, String outFldr) {
		jobs.clear();
		List<Job> jmlist = new ArrayList<>();
		jmlist.addAll(jms.keySet());
		new JobTools(getContext()).sortByFileName(jmlist);
		for (Job jm : jmlist) {
			jobs.addAll(jms.get(jm));
		}
		outFolder = outFldr;
	}

	// ------------------------------------------------------------------------
	private void setPerformanceInfo(final JobPerformance jobPerf) {
		// Only reports from an outputted frame refresh the panel; a null report clears it.
		if (jobPerf == null || jobPerf.isFrameOutputted())
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (null != fxTfPerfData) {
						fxTfPerfData.getChildren().clear();
						if (jobPerf != null)
							fxTfPerfData.getChildren().addAll(getPerfDataText(jobPerf));
					}
				}
			});
	}

	// ------------------------------------------------------------------------
	public void setPostProcess(Runnable beforeShowFinished) {
		this.beforeShowFinished = beforeShowFinished;
	}

	// ------------------------------------------------------------------------
	private void setProcessedOk(boolean processedOk) {
		this.processedOk = processedOk;
	}

	// ------------------------------------------------------------------------
	private void setProgressBarLabel(JobProgress jp) {
		// Extrapolates total time from the fraction done. For example, 30 s elapsed at progress
		// 0.25 gives 120 s in total, so 90 s remain, shown as "0min, 30sec"... precisely "1min,
		// 30sec". The result is clamped to between 1 s and 99 h. Zero progress divides to infinity
		// and clamps to 99 h, and negative progress clamps to 1 s. From one hour upward, hours and
		// minutes are shown instead of minutes and seconds.
		long elapsed = System.currentTimeMillis() - currentExportBeginTimestamp;
		long total = (long) (elapsed / jp.progress);
		long togo = (total - elapsed) / 1000;
		togo = MathTools.clamp(togo, 1L, 60L * 60 * 99);
		String text = LBL_REMAINING;
		if (togo >= 60 * 60) {
			text += String.format("%dh, %dmin", togo / 3600, (togo % 3600) / 60);
		} else {
			text += String.format("%dmin, %dsec", (togo % 3600) / 60, togo % 60);
		}
		text += " (" + fxLabelCurrent.getText() + ")";
		fxLblRemaining.setText(text);
	}

	// ------------------------------------------------------------------------
	private void setProgressCurrent(final JobProgress jobProg) {
		// All work happens on the FX thread. A report that carries an exception message opens the
		// error dialog instead of updating progress.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (jobProg.localizedExceptionMessage == null) {
					// A drop from above 0.5 to below 0.1 restarts the timing window, so the
					// estimate is based only on the new pass.
					if (jobProg.progress < 0.1 && lastSetCurrentProgress > .5) {
						currentExportBeginTimestamp = System.currentTimeMillis();
					}
					lastSetCurrentProgress = jobProg.progress;

					if (null != fxLabelAction)
						fxLabelAction.setText(jobProg.description);
					fxProgressBarCurrent.setProgress(jobProg.progress);
					setProgressBarLabel(jobProg);

					updateOverallProgressBar();
					showHideOverallProgressBar(!jobProg.isAnalyzing);
					// Analysis is detected by comparing the description with the localized
					// "canalyze" label, and the per-frame timings are hidden while it runs.
					boolean isAnalyze = String.valueOf(jobProg.description).equals(JavaApplication.getLabel("canalyze"));
					showHideComputingTimesPerFrame(!isAnalyze);
				} else {
					showErrorDialog(jobProg);
				}
			}
		});
	}

	// ------------------------------------------------------------------------
	public void setRunShowExportFinishedDialog(Runnable r) {
		this.runShowExportFinishedDialog = r;
	}
	
	// ------------------------------------------------------------------------
	public void setShowFinishedMessage(boolean isShowFinishedMessage) {
		this.isShowFinishedMessage = isShowFinishedMessage;
	}

	// ------------------------------------------------------------------------
	@Override
	public void show(FxRootControl fxrc, String title, boolean showCloseButton) {
		super.show(fxrc, title, showCloseButton);
	}

	// ------------------------------------------------------------------------
	@Override
	public void show(FxRootControl fxrc, String title, boolean showCloseButton, Runnable runOnClose) {
		super.show(fxrc, title, showCloseButton, runOnClose);
	}

	// ------------------------------------------------------------------------
	private void showErrorDialog(JobProgress jobProg) {
		String msg = jobProg.localizedExceptionMessage;
		// Appends a separator and the context's full message below the job's own exception text.
		msg += new StringTools(getContext()).BR + new StringTools(getContext()).BR + "====" 
				+ new StringTools(getContext()).BR + new StringTools(getContext()).BR + getContext().getFullMessage();
		FxDialogs.getInstance(getContext()).exception(msg);
	}

	// ------------------------------------------------------------------------
	private void showExportFinished() {
		// The finished dialog needs all of these: not cancelled, not analysis-only, at least one
		// finished job, and the message enabled. The beforeShowFinished hook runs just before it.
		if (!isCanceled()) {
			if (!isAnalysisOnly) {
				if (finishedJobs.size() > 0) {
					if (isShowFinishedMessage) {
						if (beforeShowFinished != null)
							beforeShowFinished.run();
						runShowExportFinishedDialog.run();
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	private void showHideComputingTimesPerFrame(boolean show) {
		try {
			if (show) {
				if (!computingTimesPerFrameVisible) {
					// Re-inserted just before the VBox's last child, in label-then-pane order.
					// Removal is unconditional, and any layout exception is ignored.
					fxVbox.getChildren().add(fxVbox.getChildren().size() - 1, fxLbPerf);
					fxVbox.getChildren().add(fxVbox.getChildren().size() - 1, fxSpPerfData);
					computingTimesPerFrameVisible = true;
				}
			} else {
				fxVbox.getChildren().remove(fxLbPerf);
				fxVbox.getChildren().remove(fxSpPerfData);
				computingTimesPerFrameVisible = false;
			}
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------
	protected void showHideOverallProgressBar(boolean show) {
		try {
			// Collapses the first grid row to zero height or pins it at 20 px. Exceptions, such as
			// from missing injected controls, are ignored.
			RowConstraints r = fxGridPane.getRowConstraints().get(0);
			if (!show) {
				r.setMinHeight(0);
				r.setPrefHeight(0);
				r.setMaxHeight(0);
			} else {
				r.setMinHeight(20);
				r.setPrefHeight(20);
				r.setMaxHeight(20);
			}

			fxLbOverall.setVisible(show);
			fxProgressBarTotal.setVisible(show);
			fxLblPercent.setVisible(show);
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------
	private void showNextJob(final Job job) {

		// Called from the worker thread, so UI changes are posted. Image inputs get an
		// indeterminate bar (-1) and no remaining-time text, and they hide the per-frame timings.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				currentExportBeginTimestamp = System.currentTimeMillis();
				String name = getDisplayedFileName(job);
				fxLabelCurrent.setText(name);
				boolean isImage = job.getInputFile().isImage();
				if (isImage) {
					fxProgressBarCurrent.setProgress(-1);
					fxLblRemaining.setText("");
				} else
					fxProgressBarCurrent.setProgress(0);
				updateOverallProgressBar();
				showHideComputingTimesPerFrame(!isImage);
			}
		});
		// A null report clears the performance panel for the new job.
		setPerformanceInfo(null);
	}

	// ------------------------------------------------------------------------
	protected void showTooShortWarning() {
		FxDialogs.getInstance(getContext()).info(JavaApplication.getLabel("error"), JavaApplication.getLabel("toofewframes"));
	}

	// ------------------------------------------------------------------------
	private void updateOverallProgressBar() {
		if (null != fxProgressBarTotal && null != fxLblPercent) {
			double curProg = MathTools.clamp(fxProgressBarCurrent.getProgress(), 0.0, 1.0);
			// Finished jobs count as whole units plus the current fraction. For example, 4 jobs
			// with 1 processed and the current job at 0.5 give (1 + 0.5) / 4 = 0.375. An
			// indeterminate -1 is clamped to 0 first.
			double prog = (processedJobs + Math.max(0, curProg)) / (double) jobs.size();
			prog = MathTools.clamp(prog, 0.0, 1.0);
			double delta = prog - fxProgressBarTotal.getProgress();
			// Small steps, and any step backwards, are set directly. Jumps of 0.05 or more are
			// animated.
			if (delta < 0.05)
				fxProgressBarTotal.setProgress(prog);
			else
				FxAnimations.animateProgress(fxProgressBarTotal, prog);
			int progPct = (int) (100 * prog);
			progPct = MathTools.clamp(progPct, 0, 100);
			// For the example above this shows "37% (2 / 4)", with the counter being the 1-based
			// number of the current job.
			fxLblPercent.setText(progPct + "%" + " (" + (1 + processedJobs) + " / " + jobs.size() + ")");
		}
	}
}
