/*
 * Checks preset handling through the advanced view: the bundled presets are present, a user preset
 * built from chosen settings is saved through the name and filter-choice dialogs, applying it
 * changes only the chosen setting, the hover preview filters a frame without touching the job, and
 * removal clears it from the list and from what PresetReader reads back. A second test serialises
 * a preset to XML with the private getXml, reached by reflection, and imports it again, checking
 * the name, values and copy choices survive and that a clash with an existing name leads to a new
 * name.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.TextField;
import np.app.fixflick.TestApp;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.tools.PresetExportImport;

import org.junit.Test;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.InputDialog;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.opencv.core.Mat;

/** Job 29: the bundled library, saving, applying, previewing and deleting a user preset, and its XML. */
public class PresetsTest {

	@Test
	public void bundledLibrarySaveApplyPreviewAndDelete() throws Exception {
		Job j = SettingsTestKit.importJobs(SettingsTestKit.photo("preset.jpg", 320, 240)).get(0);
		JobsViewAdvanced jva = TestApp.rootScene().getViewTabs().getAdvancedView();
		// lpl.xml is installed as the library on the first start
		List<String> lib = Preset.getNames(jva.fxLstPresetsLqd.getItems());
		// containsAll only requires these three; more bundled presets do not fail the test.
		assertTrue(lib.toString(), lib.containsAll(Arrays.asList("Vivid colours", "Black and white", "Sharpen")));

		// The job must be open in an editor, since the hover preview below reads the editor
		// player's current frame.
		CopyPasteUndoTest.openInEditor(j);
		double sharp = j.getJobParts().getSharpen().getStrength();
		TestApp.onFx(() -> {
			// Saturation is set to 0.25 before the preset is added, so the new preset captures
			// that value.
			j.getJobParts().getColor().setSaturation(0.25);
			jva.fxHandleBtnAddPreset();
			return null;
		});
		InputDialog in = waitFor(() -> dialog(InputDialog.class));
		TestApp.onFx(() -> {
			// The first TextField in the dialog's grid is taken as the name field.
			in.fxGrid.getChildren().stream().filter(n -> n instanceof TextField).map(n -> (TextField) n).findFirst().get().setText("Muted");
			in.fxHandleBtnOk();
			return null;
		});
		FiltersCopy fc = waitFor(() -> dialog(FiltersCopy.class));
		TestApp.onFx(() -> {
			// None clears every choice and only colour saturation is ticked, so the preset carries
			// saturation but not sharpening.
			fc.fxHandleBtnNone();
			fc.fxChkColorSat.setSelected(true);
			fc.fxHandleBtnOk();
			return null;
		});
		Preset muted = waitFor(() -> TestApp.onFx(() -> Preset.get(jva.fxLstPresets.getItems(), "Muted")));

		// apply by clicking the name in a preset row
		ListWidgetPreset row = TestApp.onFx(() -> {
			j.getJobParts().getColor().setSaturation(1.0);
			// Both values are moved away from the preset's: saturation back to 1.0 and sharpening
			// to 3 above its old strength.
			j.getJobParts().getSharpen().setStrength(sharp + 3);
			FxRootControl fxrc = FxTools.getInstance(TestApp.app().getContext()).load(AppFace.get().getFxml("ListWidgetPreset"));
			ListWidgetPreset w = (ListWidgetPreset) fxrc.controller;
			w.setJobsView(jva);
			w.showDetails(muted);
			w.fxHandleName();
			return w;
		});
		assertEquals(0.25, j.getJobParts().getColor().getSaturation(), 1e-9);
		// Sharpening keeps the value set just before applying, which shows the preset applied only
		// the ticked setting.
		assertEquals(sharp + 3, j.getJobParts().getSharpen().getStrength(), 1e-9);

		// the hover preview filters the editor's frame with the preset, leaving the job alone
		Preset bw = Preset.get(jva.fxLstPresetsLqd.getItems(), "Black and white");
		// A 200 by 200 preview of the Black and white preset over the editor's current frame,
		// taken at size 200.
		Mat prev = TestApp.onFx(() -> new PresetPreview().getPresetPreview(bw,
				jva.getOpenEditor().getPlayer().getCurrentImage(200), 200, 200, false));
		double[] px = prev.get(prev.rows() / 2, prev.cols() / 4);
		// The pixel at mid height, a quarter across, must have all three channels within 2 of each
		// other, that is, grey.
		assertEquals(px[0], px[1], 2);
		assertEquals(px[1], px[2], 2);
		// The preview left the job's saturation at the 0.25 the applied preset set.
		assertEquals(0.25, j.getJobParts().getColor().getSaturation(), 1e-9);

		TestApp.onFx(() -> {
			row.fxHandleRemove();
			return null;
		});
		// Removing asks for confirmation; the preset goes only after OK.
		AlertDialog yes = waitFor(() -> dialog(AlertDialog.class));
		TestApp.onFx(() -> {
			yes.fxHandleBtnOk();
			return null;
		});
		waitFor(() -> TestApp.onFx(() -> Preset.get(jva.fxLstPresets.getItems(), "Muted") == null));
		// The preset is also gone from what PresetReader reads from storage, not just from the
		// list on screen.
		assertNull(Preset.get(new PresetReader(TestApp.app().getContext()).readPresets(), "Muted"));
	}

	@Test
	public void presetXmlRoundTripKeepsNameSettingsAndChoice() throws Exception {
		IContext ctx = TestApp.app().getContext();
		Job src = JobFactory.getInstance(ctx).getJobDummy();
		src.getJobParts().getColor().setSaturation(0.3);
		src.getJobParts().getSharpen().setEnabled(true);
		src.getJobParts().getSharpen().setStrength(9);
		SettingsCopyChoice scc = new SettingsCopyChoice();
		scc.colorSat = true;
		scc.sharp = true;
		// The name holds <, > and &, so the round trip also checks that XML special characters are
		// escaped and restored.
		Preset p = new Preset(ctx, "Cool <b> & c", "", src, scc);

		PresetExportImport pei = new PresetExportImport(ctx);
		Method getXml = PresetExportImport.class.getDeclaredMethod("getXml", List.class);
		// setAccessible is needed because getXml cannot be called directly from here.
		getXml.setAccessible(true);
		String xml = (String) getXml.invoke(pei, Arrays.asList(p));
		// Imported into an empty list, so no name clash applies.
		List<Preset> back = pei.importPresetsFromString(new ArrayList<Preset>(), xml);

		assertEquals(1, back.size());
		Preset q = back.get(0);
		assertEquals("Cool <b> & c", q.getName());
		assertEquals(0.3, q.getJob().getJobParts().getColor().getSaturation(), 1e-9);
		assertTrue(q.getJob().getJobParts().getSharpen().isEnabled());
		assertEquals(9, q.getJob().getJobParts().getSharpen().getStrength(), 1e-9);
		assertTrue(q.getCopyChoice().colorSat && q.getCopyChoice().sharp);
		// Choices left unticked must come back false, not default to true.
		assertFalse(q.getCopyChoice().colorExp || q.getCopyChoice().fisheye);

		// an import next to a preset of the same name gets a new name
		List<Preset> again = pei.importPresetsFromString(Arrays.asList(q), xml);
		// Only the name is checked to differ; the settings still arrive with a job.
		assertNotEquals(q.getName(), again.get(0).getName());
		assertNotNull(again.get(0).getJob());
	}
}
