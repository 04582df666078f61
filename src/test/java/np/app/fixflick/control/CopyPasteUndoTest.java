/*
 * Tests the toolbar's copy, paste, reset, undo and redo on jobs imported as small photos. Jobs are
 * opened through the advanced view, whose editor opens asynchronously, so the helpers select a job
 * and then poll until the editor's filter panel shows it. CameraCalibTest uses openInEditor as
 * well.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import np.app.fixflick.TestApp;

import org.junit.Test;
import org.op.video.job.Job;

/** Jobs 27 and 28: copy with a choice, paste, reset; undo and redo. */
public class CopyPasteUndoTest {

	/** Selects the job in the advanced view and waits until its editor is open. */
	static void openInEditor(Job j) throws Exception {
		ViewTabs vt = TestApp.rootScene().getViewTabs();
		TestApp.onFx(() -> {
			// The tab is switched to first, and the FX queue is drained, so the advanced view's
			// job list is ready before a job is selected.
			vt.fxTabPane.getSelectionModel().select(vt.fxTabAdvanced);
			return null;
		});
		TestApp.waitFx();
		TestApp.onFx(() -> {
			// Clearing first makes sure the selection really changes, even when this job was
			// already selected.
			vt.getAdvancedView().fxListJobs.getSelectionModel().clearSelection();
			vt.getAdvancedView().fxListJobs.getSelectionModel().select(j);
			return null;
		});
		waitFor(() -> TestApp.onFx(() -> {
			IEditor e = vt.getAdvancedView().getOpenEditor();
			return e != null && e.getFiltersPanel() != null && e.getFiltersPanel().getJob() == j;
		}));
	}

	/**
	 * Opens the job and waits until the saves of its first analysis (the histogram, which pushes
	 * undo steps of its own) are behind.
	 */
	static void openAndSettle(Job j) throws Exception {
		openInEditor(j);
		waitFor(() -> j.getSavedData().size() > 0);
		// The extra half second lets the histogram's own undo steps go by, so the steps the test
		// pushes later come last on the stack.
		Thread.sleep(500);
	}

	@Test
	public void copyChosenPartsPasteAndReset() throws Exception {
		List<Job> jobs = SettingsTestKit.importJobs(SettingsTestKit.photo("copy-a.jpg", 320, 240),
				SettingsTestKit.photo("copy-b.jpg", 320, 240));
		Job a = jobs.get(0), b = jobs.get(1);
		Toolbar tb = TestApp.rootScene().getToolbar();

		openInEditor(a);
		TestApp.onFx(() -> {
			a.getJobParts().getColor().setSaturation(1.6);
			a.getJobParts().getSharpen().setStrength(0.7);
			tb.fxHandleBtnCopy();
			return null;
		});
		FiltersCopy fc = waitFor(() -> dialog(FiltersCopy.class));
		TestApp.onFx(() -> {
			// All is checked to turn every box on, then None clears them all so that only colour
			// saturation is copied.
			fc.fxHandleBtnAll();
			assertTrue(fc.fxChkSharp.isSelected());
			fc.fxHandleBtnNone();
			fc.fxChkColorSat.setSelected(true);
			fc.fxHandleBtnOk();
			return null;
		});

		openInEditor(b);
		// The sharpen strength is read before the paste, so the check can show paste left it
		// alone.
		double sharpB = b.getJobParts().getSharpen().getStrength();
		TestApp.onFx(() -> {
			assertFalse(tb.fxBtnPaste.isDisabled());
			tb.fxHandleBtnPaste();
			return null;
		});
		assertEquals(1.6, b.getJobParts().getColor().getSaturation(), 1e-9);
		assertEquals("only the chosen part is pasted", sharpB, b.getJobParts().getSharpen().getStrength(), 1e-9);

		TestApp.onFx(() -> {
			tb.fxHandleBtnReset();
			return null;
		});
		// Reset sets saturation back to its neutral 1.0.
		assertEquals(1.0, b.getJobParts().getColor().getSaturation(), 1e-9);
	}

	@Test
	public void undoRestoresPreviousValueAndRedoReappliesIt() throws Exception {
		Job j = SettingsTestKit.importJobs(SettingsTestKit.photo("undo.jpg", 320, 240)).get(0);
		openAndSettle(j);
		Toolbar tb = TestApp.rootScene().getToolbar();
		// Two changes give two undo steps: undo goes back to 1.3 rather than to the first value,
		// and redo brings back 1.8.
		for (double sat : new double[] { 1.3, 1.8 }) {
			int saved = j.getSavedData().size();
			TestApp.onFx(() -> {
				j.getJobParts().getColor().setSaturation(sat);
				return null;
			});
			// the persistor saves after 100 ms and then pushes the undo step
			waitFor(() -> j.getSavedData().size() > saved);
			// The undo step is pushed only after the save, so this short wait keeps the next
			// change from merging into it.
			Thread.sleep(100);
		}

		TestApp.onFx(() -> {
			tb.fxHandleBtnUndo();
			return null;
		});
		assertEquals(1.3, j.getJobParts().getColor().getSaturation(), 1e-9);
		TestApp.onFx(() -> {
			tb.fxHandleBtnRedo();
			return null;
		});
		assertEquals(1.8, j.getJobParts().getColor().getSaturation(), 1e-9);

		// a change of the selected file is undone as well
		Job other = SettingsTestKit.importJobs(SettingsTestKit.photo("undo-other.jpg", 320, 240)).get(0);
		openAndSettle(other);
		JobsViewAdvanced jva = TestApp.rootScene().getViewTabs().getAdvancedView();
		TestApp.onFx(() -> {
			// Switching the selected job back from other to j is itself an undo step, so undo
			// should select other again.
			jva.fxListJobs.getSelectionModel().clearAndSelect(jva.fxListJobs.getItems().indexOf(j));
			return null;
		});
		waitFor(() -> TestApp.onFx(() -> jva.getOpenEditor() != null && jva.getOpenEditor().getJob() == j));
		TestApp.onFx(() -> {
			tb.fxHandleBtnUndo();
			return null;
		});
		assertEquals(Arrays.asList(other), TestApp.onFx(() -> new ArrayList<>(jva.fxListJobs.getSelectionModel().getSelectedItems())));
	}
}
