/*
 * Renders a short preview by handing a single cut-down job to the export progress dialog.
 * renderPreviewVideo stops the players and makes a temp file carrying the output codec's
 * extension. It then builds a one-entry jobs map and shows the dialog without its finished
 * message. When the dialog finishes, the players resume and the temp file is opened in the
 * browser.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

/**
 * pre-renders a short part of a video by forwarding it to the existing export dialog rendering logic
 */
public class PreviewRenderer {
	
	/**
	 * builds a single clone of the job that only covers the given range and writes to the given file
	 * @param jm
	 * @param startframe
	 * @param durationMs
	 * @param out
	 * @return
	 */
	private HashMap<Job,List<Job>> getJobsMapPrerender(Job jm, int startframe, int durationMs, File out) {
		// The map key is the original job, and its list holds the one clone to render.
		HashMap<Job,List<Job>> jobsMap = new HashMap<Job,List<Job>>();
		ArrayList<Job> lst = new ArrayList<Job>();
		
		Job quickj=(Job)jm.clone();
		OutputSettings os=quickj.getOutputSettings();
		// Output file and cut sections are changed on the clone returned by clone(), not on jm.
		os.setExplicitOutputFile(out.getAbsolutePath());
		
		double fps=jm.getFps();
		// Duration is converted to frames. For example, 2000 ms at 25 fps gives 50, so a start of
		// 100 ends at 150.
		int endframe = startframe + (int)(durationMs*fps*.001);		
		// Existing cuts are cleared, so only the preview range is exported.
		quickj.getCutSections().clear();
		CutSection csPreRender=new CutSection(quickj);
		csPreRender.setStartFrame(startframe);
		csPreRender.setEndFrame(endframe);
		quickj.getCutSections().add(csPreRender);

		lst.add(quickj);
		jobsMap.put(jm, lst);
		
		return jobsMap;
	}
	

	public void renderPreviewVideo(Job job, final RootScene rootScene, int startIndex, int durationMs) {
		// Players are stopped first and resumed only in the dialog's completion callback.
		rootScene.stopPlayers();
		
		String outfldr=((FxApp)job.getContext().getApp()).getAppDesc().folderName;			
		
		final IContext ctx=job.getContext();
		final File tempfile = ctx.getTools().fileTools
				.createTempFile(outfldr, job.getOutputSettings().getOutCodec().getFileExtension());
	
		FxRootControl fxrc=FxTools.getInstance(job.getContext()).load(AppFace.get().getFxml("ExportProgressDialog"));
		final ExportProgressDialog epd=(ExportProgressDialog)fxrc.controller;
	
		HashMap<Job,List<Job>> jobsMap=getJobsMapPrerender(job, startIndex, durationMs, tempfile);
		
		epd.setShowFinishedMessage(false);
		epd.setJobs(jobsMap, outfldr);
		epd.show(fxrc,JavaApplication.getLabel("export"),false, new Runnable() {
			@Override
			public void run() {
				rootScene.resumePlayers();
				
				// Opens the rendered temp file through its file URI.
				FxBrowser.navigate(ctx, tempfile.toURI().toString());
			}
		});
	
	}
}
