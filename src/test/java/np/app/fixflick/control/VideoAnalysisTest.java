package np.app.fixflick.control;

import static np.app.fixflick.control.EditorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import np.app.fixflick.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.job.Job;
import org.op.video.job.JobAnalysisData;

/**
 * Job 19: stabilising or auto levels make the editor analyse the video once (analysis-only export
 * dialog); the analysis fills the job's analysis data, after which none is needed. Missing results
 * switch the stabiliser off.
 */
public class VideoAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void analysesOnceWhenNeededAndFillsTheData() throws Exception {
		File clip = EditorFixture.clip(tmp.getRoot(), "analysis.mp4");
		Job j = EditorFixture.importJob(clip);
		VideoEditor ve = (VideoEditor) EditorFixture.openEditor(j);
		FiltersPanel fp = ve.getFiltersPanel();
		JobAnalysisData ad = j.getAnalysisData();

		// nothing asks for analysis: no dialog
		assertFalse(j.getJobParts().needsAnalysis());
		TestApp.onFx(() -> {
			fp.analyzeVideo(false, false);
			return null;
		});
		assertNull(EditorFixture.dialog(ExportProgressDialog.class));

		// the missing results of an analysis switch stabilising off, on the job and its sections
		j.getJobParts().getShake().setEnabled(true);
		j.getCutSections().get(0).getJobParts().getShake().setEnabled(true);
		assertTrue(new VideoAnalysisRunner(j).checkAnalysisResult(true, false));
		assertFalse(j.getJobParts().getShake().isEnabled());
		assertFalse(j.getCutSections().get(0).getJobParts().getShake().isEnabled());

		// stabilising needs it; ticking auto levels starts it
		j.getJobParts().getShake().setEnabled(true);
		assertTrue(j.getJobParts().needsAnalysis());
		j.getJobParts().getColor().setEnabled(true);
		TestApp.onFx(() -> {
			fp.fpColor.fxColorChkAuto.setSelected(true);
			return null;
		});
		assertNotNull(EditorFixture.dialog(ExportProgressDialog.class));
		waitFor("analysis", () -> EditorFixture.dialog(ExportProgressDialog.class) == null);
		assertEquals(50, ad.getFrameTransList().size());
		assertNotNull(ad.getFrameNumberMap());
		assertNotNull(ad.getHistogramMinMax());
		assertFalse(j.getJobParts().needsAnalysis());
		// the levels are set from the histogram and the box stays ticked
		waitFor("auto levels", () -> j.getJobParts().getColor().isAutoLevels() && fp.fpColor.fxColorChkAuto.isSelected());
		assertTrue(j.getJobParts().getShake().isEnabled());
		// the player runs again
		waitFor("player", () -> ve.player.getShowingImageOriginal() != null);

		// once analysed, not again
		TestApp.onFx(() -> {
			fp.analyzeVideo(false, false);
			return null;
		});
		assertNull(EditorFixture.dialog(ExportProgressDialog.class));
	}
}
