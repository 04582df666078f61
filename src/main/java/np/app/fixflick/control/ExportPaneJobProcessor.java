/*
 * Runs exports for the selected jobs, either each job on its own or all of them merged into one
 * output. Both paths meet in processJobs, which returns early when nothing is exportable, warns
 * about jobs too large for the system, runs any needed video analysis one job at a time through
 * callbacks, and only then asks the IFolderGetter for the output folder and opens
 * ExportProgressDialog with a map of master jobs to their sub jobs. The merge path first builds a
 * merger job from the selection and shows the MergedOutput dialog; after its confirmation it
 * derives an explicit output file name and enters processJobs with the merger job's output
 * settings.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobTools;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.op.video.processor.SystemRequirementsCheck;
import org.opencv.core.Size;

//=============================================================================
public class ExportPaneJobProcessor extends ContextOwner {

	//=========================================================================
	//Gets folder at the time when export starts
	public interface IFolderGetter {
		/**
		 * Called only when the folder is needed, so a folder changed after the export was
		 * requested is still the one used.
		 */
		public abstract String getOutFolder();
	}

	
	//=========================================================================
	public ExportPaneJobProcessor(IContext ctx) { super(ctx); }

	
	//=========================================================================
	private void analyzeAllVideos(final List<Job> jobsNeedingAnalysis, final OutputSettings outputSettingsMerge, final Delegs.BooleanObserver callback) {
		if (jobsNeedingAnalysis.size()>0) {
			// Removes from the list it was given, so the caller's list is consumed; each job's
			// analysis starts only after the previous one reported success through the observer.
			Job jm=jobsNeedingAnalysis.remove(0);
			VideoAnalysisRunner runner=new VideoAnalysisRunner(jm);
			runner.analyzeVideo(new Delegs.BooleanObserver() {
				@Override public void invoke(boolean result) {
					// A false result ends the chain without invoking callback, so the export does
					// not go on.
					if (result)
						analyzeAllVideos(jobsNeedingAnalysis, outputSettingsMerge, callback);
				}
			});
		}
		else
			callback.invoke(jobsNeedingAnalysis.size()==0);
	}

	
	//=========================================================================
	private void beginProcessMergeLater(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final Job mergeJob, final RootScene rootScene, final IFolderGetter ifg) {
		// Blocks the calling thread for 1.5 seconds, then hands the rest to the JavaFX application
		// thread, where pop-overs are closed before the merge begins.
		getContext().getTools().threadTools.sleep(1500); 
		Platform.runLater(new Runnable() {
			@Override public void run() {
				
				PopOverCreator.getInstance(getContext()).closeAllPops();
				processMergeJob(allJobs, selectedJobs, mergeJob, rootScene, ifg);
			}
		});
	}
	

	//=========================================================================
	private void doProcessJobs(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final boolean removeFinished, final OutputSettings outputSettingsMerge, final RootScene rootScene, final IFolderGetter ifg) {
		
		// Only jobs whose parts report needing analysis are analysed; with none, processing goes
		// straight on.
		final List<Job> jmsAnalysis=getJobsWhichNeedAnalysis(selectedJobs);
		if (jmsAnalysis.size()>0) { //analyze videos
			analyzeAllVideos(jmsAnalysis, outputSettingsMerge, new Delegs.BooleanObserver() {
				@Override public void invoke(boolean completed) {
					if (completed) {
						processJobsAfterAnalysis(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
					}
				}
			});
		}
		else
			processJobsAfterAnalysis(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
	}

	
	//=========================================================================
	private String getExplicitOutputFile(final ObservableList<Job> selectedJobs, final IFolderGetter ifg, final OutputSettings os) {
		try {
			final String sep=", ";
			String filename="";
			// Each input name without its extension is cut to 15 characters and the joined list to
			// 50; for inputs clip.mp4 and beach.mov the base name becomes "clip, beach", and the
			// output codec's extension is then applied through replaceExtension.
			final int singlenamelen=15;
			final int totalnamelen=50;
			FileTools ft=getContext().getTools().fileTools;
	
			for (Job jm : selectedJobs) {
				File infile=new File(jm.getInputFile().getFileName());
				String n=infile.getName();
				n=new StringTools(getContext()).replaceLast(n, "."+ft.getExtension(n), "");
				n=new StringTools(getContext()).truncate(n, singlenamelen).trim();
				filename+=n+sep;
			}
	
			// Drops the trailing separator left by the loop; with an empty selection the name
			// stays empty.
			if (filename.length()>sep.length())
				filename=filename.substring(0, filename.length()-sep.length());
			
			//Compile file name
			filename=new StringTools(getContext()).truncate(filename, totalnamelen);
			filename=ft.replaceExtension(filename, os.getOutCodec().getFileExtension());
			
			// Asked here, after the merge dialog, so the folder is checked at the moment export
			// starts; an unwritable folder yields null and processMergeJob stops.
			String outFolder = ifg.getOutFolder(); //now
			if (!ft.canWriteToFolder(outFolder))
				return null;
	
			String eof=new File(outFolder, filename).getAbsolutePath();
			eof=ft.makeSureDoesNotExist(eof);
			
			return eof;
			
		} catch (Exception ex) {
			log(ex);
			return null;
		}
	}

	
	//=========================================================================
	protected HashMap<Job, List<Job>> getJobsMaps(ObservableList<Job> selectedJobs, OutputSettings outputSettingsMerge) {

		// Without merge settings each selected job maps through JobTools as usual; with them,
		// every selected job is folded into one dummy job whose cut sections come from all of
		// them, so the map describes a single merged output.
		if (outputSettingsMerge==null)
			return new JobTools(getContext()).getJobsMap(selectedJobs);
		else {
			Job dummy=JobFactory.getInstance(getContext()).getJobDummy(); //jobs with custom out format. 
			dummy.getInputFile().setIsImage(false); //make sure its video. We want to modify all jobs to make this one to merge all
			dummy.getCutSections().clear();
			dummy.getJobParts().getSpeed().setEnabled(true);
			dummy.getJobParts().getNoise().setMultiFrames(false);

			OutputSettings.copy(outputSettingsMerge, dummy.getOutputSettings());
			dummy.getOutputSettings().setAudioVolume(outputSettingsMerge.getAudioVolume());
			dummy.getOutputSettings().setRemoveAudio(outputSettingsMerge.isRemoveAudio());

			for (Job jm : selectedJobs) {
				// Output settings are written to a clone rather than to the selected job itself.
				Job j=(Job) jm.clone(); //clone since we modify here
				
				OutputSettings.copy(outputSettingsMerge, j.getOutputSettings());
				
				if (!j.getInputFile().isImage()) {
					//Add all cut sections from all jobs in given list
					dummy.getCutSections().addAll(j.getCutSections());
				}
				else {
					//Add each photo to gather video
					double imageOutputAsVideoDurationS = outputSettingsMerge.getJob().getOutputSettings().getImageOutputAsVideoDurationS();

					// Each photo becomes one cut section lasting the merge job's per-image
					// duration.
					j.getOutputSettings().setImageOutputAsVideoDurationS(imageOutputAsVideoDurationS);
					dummy.getCutSections().add(new CutSection(j));
				}
			}
			
			
			//set merger job to each cutsection
			for (CutSection cs : dummy.getCutSections().getList())
				cs.setMergerJob(outputSettingsMerge.getJob());

			//define size of merged output
			dummy.setOriginalSize(outputSettingsMerge.getOutSize());
			
			// By this point each cut section carries the merge job as its merger job and the
			// dummy's original size is the merge output size, and the single dummy is then
			// expanded into the map.
			return new JobTools(getContext()).getJobsMap(dummy);
		}
	}
	

	//=========================================================================
	//=========================================================================
	//=========================================================================
	//=========================================================================
	private List<Job> getJobsWhichNeedAnalysis(ObservableList<Job> selectedJobs) {
		List<Job> naList=new ArrayList<Job>();
		
		for (Job jm : selectedJobs)
			if (jm.getJobParts().needsAnalysis())
				naList.add(jm);
		
		return naList;
	}


	//=========================================================================
	public Job getMergerJob(ObservableList<Job> jms) {
		// These start values act as infinity, so the first job of each kind sets the minimum.
		double minFps=9999999;
		int minWVideo=9999999, minHVideo=9999999;
		int minWPhoto=9999999, minHPhoto=9999999;
		Size minSVideo=null;
		Size minSPhoto=null;
		
		//First,we need to determine smallest size, both for images and for videos
		for (Job jm : jms) {
			if (!jm.getInputFile().isImage()) { //video
				double fps=jm.getOutputSettings().getOutFps();
				if (fps<minFps)
					minFps=fps;

				int w=jm.getOutputSettings().getOutWidth();
				// Width and height minimums are tracked independently, so the result can mix jobs:
				// videos of 1920x1080 and 1280x1440 give 1280x1080.
				if (w<minWVideo) {
					minWVideo=w;
					minSVideo=jm.getOutputSettings().getOutSize();
				}
				
				int h=jm.getOutputSettings().getOutHeight();
				if (h<minHVideo) {
					minHVideo=h;
					minSVideo=jm.getOutputSettings().getOutSize();
				}
			}
			else {
				int w=jm.getOutputSettings().getOutWidth();
				if (w<minWPhoto) {
					minWPhoto=w;
					minSPhoto=jm.getOutputSettings().getOutSize();
				}

				int h=jm.getOutputSettings().getOutHeight();
				if (h<minHPhoto) {
					minHPhoto=h;
					minSPhoto=jm.getOutputSettings().getOutSize();
				}
			}
		}

		// A zero or untouched frame rate, as when no video is selected, falls back to 25 fps.
		if ((minFps==0) || (minFps>=9999999)) //just in case
			minFps=25;
		
		Size minS=new Size(minWVideo, minHVideo);
		// Photo minimums are used only when no video job is in the selection; with videos present,
		// photo sizes play no part.
		if (minSVideo==null)
		minS=new Size(minWPhoto, minHPhoto);

		
		Job jobDummy=JobFactory.getInstance(getContext()).getJobDummy();
		jobDummy.getInputFile().setIsImage(false);
		// Defaults are applied first, then fisheye is turned off, speed on and aspect ratio not
		// kept, so every input is scaled to the common minimum size.
		new JobDefaultOptions().setDefaultOptions(jobDummy, false);
		jobDummy.getJobParts().getFisheye().setEnabled(false);
		jobDummy.getJobParts().getSpeed().setEnabled(true);
		jobDummy.getOutputSettings().setOutFps(minFps);
		jobDummy.getOutputSettings().setKeepAspectRatio(false);
		jobDummy.getOutputSettings().setOutSize(minS);
		jobDummy.setOriginalSize(minS);

		for (Job jm : jms) {
			if (!jm.getInputFile().isImage()) {
				// Video cut sections are added as the same objects the selected jobs hold, while
				// each photo gets a new enabled section spanning frames 0 to 1.
				for (CutSection cs : jm.getCutSections().getList()) //add all cuts from all jobs (for videos)
					jobDummy.getCutSections().add(cs);
			}
			else {
				CutSection imgcs=new CutSection(jm);
				imgcs.setEnabled(true);
				imgcs.setStartFrame(0);
				imgcs.setEndFrame(1);
				
				jobDummy.getCutSections().add(imgcs);
			}
		}
		// The dummy never finishes init, so its format, size and quality properties (bound by the
		// merge dialog) are brought up to date here, as JobFactory does for real jobs.
		jobDummy.metaProps.updateFromJob();
		
		return jobDummy;
	}


	//=========================================================================
	/**
	 * Check if any selected job has something to export: an image or an enabled cut section
	 * 
	 * @param selectedJobs	list of selected jobs
	 * @return	true if at least one selected job has something to export
	 */
	public boolean hasJobs(ObservableList<Job> selectedJobs) {
		// Stops at the first image or enabled cut section; an empty selection returns false.
		for (Job jm : selectedJobs) {
			if (jm.getInputFile().isImage()) {
				return true;
			} 
			else {
				for (CutSection cs : jm.getCutSections().getList()) {
				if (cs.isEnabled())
					return true;
				}
			}
		}
		return false;
	}

	
	//=========================================================================
	void processJobs(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final boolean removeFinished, final OutputSettings outputSettingsMerge, final RootScene rootScene, final IFolderGetter ifg) {
		if (!hasJobs(selectedJobs)) 
			return;
		
		System.gc();
		
		PopOverCreator.getInstance(getContext()).closeAllPops();
		// Players are stopped here and again before export; resumePlayers is called from the
		// progress dialog's closing callback.
		rootScene.stopPlayers();
		
		//Warn user if one or more jobs are too large to encode properly
		SystemRequirementsCheck src=new SystemRequirementsCheck(getContext());
		// A non-null job is one the check finds too large, and the user is asked whether to
		// continue.
		Job biggerThanSystemJob=src.getJobNotMeetingRequirements(selectedJobs, outputSettingsMerge);
		if (biggerThanSystemJob==null)
			doProcessJobs(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
		else 
			FxDialogs.getInstance(getContext()).yesNo(src.getWarnTitle(), src.getWarnText(), new YesNoCancelDialogHandler() {
				@Override
				public void handle(int response) {
					// Export continues only for response codes 4 or 1; any other answer drops it.
					if (response==4 || response==1)
						doProcessJobs(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
					}
				});
	}

	
	//=========================================================================
	private void processJobsAfterAnalysis(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final boolean removeFinished, final OutputSettings outputSettingsMerge, final RootScene rootScene, final IFolderGetter ifg) {
		rootScene.stopPlayers();
		
		// The folder is read only now, after any analysis; an unwritable one is logged and the
		// export ends without a dialog.
		final String outFolder=ifg.getOutFolder(); //now
		if (!getContext().getTools().fileTools.canWriteToFolder(outFolder)) {
			log("Cant write to folder: "+outFolder);
			return;
		}
			
		FxRootControl fxrc;

		fxrc=FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ExportProgressDialog"));
		final ExportProgressDialog epd=(ExportProgressDialog) fxrc.controller;
		
		//pass jobs map to ExportProgressDialog
		final HashMap<Job, List<Job>> jobsMap=getJobsMaps(selectedJobs, outputSettingsMerge);
		// The dialog gets the map and folder before initExportProgressDialog runs, so a subclass
		// sees the configured dialog.
		epd.setJobs(jobsMap, outFolder);
		initExportProgressDialog(epd);
		
		epd.show(fxrc, JavaApplication.getLabel("export"), false, new Runnable() {
			@Override public void run() {
				if (removeFinished) {
					// Only the jobs the dialog reports as finished are removed, and only when
					// removeFinished was requested.
					ObservableList<Job> finishedJobs=FXCollections.observableArrayList(epd.getFinishedJobs());
					removeFinishedJobs(allJobs, finishedJobs, jobsMap);
				}
				
				rootScene.resumePlayers();
			}
		});
	}


	//=========================================================================
	/** Lets a subclass add to the export's progress dialog before it shows. */
	protected void initExportProgressDialog(ExportProgressDialog epd) {
	}


	//=========================================================================
	public void processJobsMerged(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, boolean removeFinished, final RootScene rootScene, Button fxBtnMerge, final IFolderGetter ifg) {		
		// The merger job is built before the dialog so that the dialog's choices end up in its
		// output settings; the photo and deflicker flags tell the dialog what the selection
		// contains.
		final Job mergeJob=getMergerJob(selectedJobs);
		boolean hasPhotos=false;
		boolean hasDeflickering=false;
		
		for (Job jm : selectedJobs) {
			if (jm.getInputFile().isImage())
				hasPhotos=true;

			if (jm.getJobParts().getFlicker().isEnabled())
				hasDeflickering=true;
		}
		
		MergedOutput.show(mergeJob, hasPhotos, hasDeflickering, new Runnable() {
			@Override public void run() {
				beginProcessMergeLater(allJobs, selectedJobs, mergeJob, rootScene, ifg);
			}
		});
	}

	
	//=========================================================================
	private void processMergeJob(ObservableList<Job> allJobs, ObservableList<Job> selectedJobs, Job mergeJob, RootScene rootScene, IFolderGetter ifg) {		
		OutputSettings os=mergeJob.getOutputSettings(); //keep what user set into dialog
		String eof=getExplicitOutputFile(selectedJobs, ifg, os);
		// Without a usable output file nothing is exported.
		if ((eof==null) || (eof.length()<1))
			return;
		
		os.setExplicitOutputFile(eof);
		// The merger job's settings become outputSettingsMerge, which getJobsMaps uses to fold the
		// selection into one job.
		processJobs(allJobs, selectedJobs, false, os, rootScene, ifg);
	}

	
	//=========================================================================
	/**
	 * Remove all the finished jobs but keep the rest
	 * 
	 * @param allJobs
	 * @param finishedJobs
	 * @param jobsMap
	 */
	private void removeFinishedJobs(ObservableList<Job> allJobs, ObservableList<Job> finishedJobs, HashMap<Job, List<Job>> jobsMap) {
		//Remove finished jobs from jobsMap
		for (Job fjm : finishedJobs)  //for every finished job
			for (List<Job> lst : jobsMap.values()) //for every list
				lst.remove(fjm);  //remove finished job if its here

		//Now, get any master-job which does not have any subjobs anymore. This job has been completely processed
		ArrayList<Job> jobsWithNoSubjobs=new ArrayList<Job>();

		// Example: with a map {A: [A1, A2], B: [B1]} and finished A1 and A2, A's list empties and
		// A leaves allJobs while B stays.
		for (Job jm : jobsMap.keySet())
			if (jobsMap.get(jm).size()==0)
				jobsWithNoSubjobs.add(jm);
		
		//Finally, remove master-jobs which have no subjobs anymore
		allJobs.removeAll(jobsWithNoSubjobs);
	}
	
}
//=============================================================================
