package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import np.app.fixflick.RootScene;
import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.view.ListCellJobsViewBasic;

import org.controlsfx.control.PopOver;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobParts;
import org.op.video.player.VideoPlayerC;

/**
 * Jobs 7-11: the basic and advanced job lists, driven through their own handlers in the running
 * program on clips made at test time.
 */
public class JobListsTest {

	private static Path dir;
	private static int copies = 0;
	private static RootScene rs;
	private static IContext ctx;
	private static ViewTabs vt;
	private static JobsView basic;

	@BeforeClass
	public static void makeMedia() throws Exception {
		rs = TestApp.rootScene();
		ctx = rs.getContext();
		vt = rs.getViewTabs();
		basic = fx(() -> {
			vt.fxTabPane.getSelectionModel().select(vt.fxTabBasic);
			return vt.getActiveJobsview();
		});
		dir = Files.createTempDirectory("joblists");
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=25", "-c:v", "libx264", "-pix_fmt", "yuv420p", "v25.mp4");
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=30", "-c:v", "libx264", "-pix_fmt", "yuv420p", "v30.mp4");
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", "p.jpg");
	}

	@AfterClass
	public static void removeMedia() {
		for (File f : dir.toFile().listFiles())
			f.delete();
		dir.toFile().delete();
	}

	@Before
	@After
	public void emptyBasicList() throws Exception {
		fx(() -> {
			PopOverCreator.getInstance(ctx).closeAllPops();
			vt.fxTabPane.getSelectionModel().select(vt.fxTabBasic);
			basic.getJobs().clear();
		});
		TestApp.waitFx();
		TestApp.waitFx();
	}

	/** Job 7: switching tabs shows the other view, refreshes the export pane and can be undone. */
	@Test
	public void tabSwitchRefreshesExportPaneAndIsUndoable() throws Exception {
		Job a = job("p.jpg"), b = job("p.jpg");
		add(a, b);
		fx(() -> basic.fxListJobs.getSelectionModel().select(1));
		Button start = rs.getExportPane().fxBtnStart;
		assertTrue(fx(() -> start.getText()).endsWith("(2)"));
		// the first visit opens the editor, whose changes to the job are undo steps of their own
		tab(vt.fxTabAdvanced);
		settle();
		tab(vt.fxTabBasic);
		settle();

		tab(vt.fxTabAdvanced);
		assertTrue(vt.getAdvancedView().isShowing());
		assertFalse(basic.isShowing());
		// the advanced view keeps one selected job
		assertTrue(fx(() -> start.getText()).endsWith("(1)"));

		fx(() -> ctx.getApp().getUndoRedo().undo());
		TestApp.waitFx();
		TestApp.waitFx();
		assertTrue(fx(() -> vt.fxTabBasic.isSelected()));
		assertTrue(basic.isShowing());
		assertTrue(fx(() -> start.getText()).endsWith("(2)"));
		// undoing pushed no step of its own, so redo still finds the switch
		fx(() -> ctx.getApp().getUndoRedo().redo());
		TestApp.waitFx();
		assertTrue(fx(() -> vt.fxTabAdvanced.isSelected()));
	}

	/**
	 * Job 8: up, down, remove and a drop reorder the list, and each change is saved. The drop comes
	 * with a drag board made through JavaFX's own helper, as a mouse drag depends on which windows
	 * cover the list.
	 */
	@Test
	public void upDownRemoveAndDragAreSaved() throws Exception {
		Job a = job("p.jpg"), b = job("p.jpg"), c = job("p.jpg");
		add(a, b, c);
		fx(() -> widget(c).fxHandleBtnUp());
		assertOrder(a, c, b);
		fx(() -> widget(a).fxHandleBtnDown());
		assertOrder(c, a, b);
		fx(() -> widget(a).fxHandleBtnRemove());
		waitUntil(() -> !basic.getJobs().contains(a));
		assertOrder(c, b);

		// drop b, dragged as its file name, on c
		fx(() -> {
			Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			ClipboardContent content = new ClipboardContent();
			content.putString(b.getInputFile().getFileName() + "\n");
			db.setContent(content);
			ListCell<?> target = cell(c);
			target.getOnDragDropped().handle(new DragEvent(target, target, DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0,
					TransferMode.MOVE, cell(b), target, null));
		});
		assertOrder(b, c);
	}

	/** Job 8: Del, Backspace and Ctrl+D on the list; the selection steps can be undone. */
	@Test
	public void keysRemoveAndClearSelectionUndoably() throws Exception {
		Job a = job("p.jpg"), b = job("p.jpg"), c = job("p.jpg");
		add(a, b, c);
		settle();
		fx(() -> basic.fxListJobs.getSelectionModel().clearAndSelect(0));
		fx(() -> basic.fxListJobs.getSelectionModel().clearAndSelect(1));
		key(KeyCode.D, true);
		assertEquals(List.of(), selected());
		fx(() -> ctx.getApp().getUndoRedo().undo());
		assertEquals(List.of(b), selected());
		fx(() -> ctx.getApp().getUndoRedo().undo());
		assertEquals(List.of(a), selected());
		fx(() -> ctx.getApp().getUndoRedo().redo());
		assertEquals(List.of(b), selected());

		fx(() -> {
			basic.fxListJobs.getSelectionModel().clearSelection();
			basic.fxListJobs.getSelectionModel().selectIndices(0, 2);
		});
		key(KeyCode.BACK_SPACE, false);
		assertOrder(b);
		fx(() -> basic.fxListJobs.getSelectionModel().clearAndSelect(0));
		key(KeyCode.DELETE, false);
		waitUntil(() -> basic.getJobs().isEmpty());
		assertEquals(List.of(), JobPersistor.getInstance(ctx).loadFilesList());
	}

	/** Job 9: with several jobs selected, a change on one job reaches every selected job. */
	@Test
	public void changeOnOneSelectedJobReachesAllSelected() throws Exception {
		Job a = job("v25.mp4"), b = job("v30.mp4"), c = job("v25.mp4");
		add(a, b, c);
		fx(() -> basic.fxListJobs.getSelectionModel().selectIndices(0, 1));
		fx(() -> ((ListWidgetJobsViewBasic) widget(a)).fxTbSharpen.fire());
		assertTrue(b.getJobParts().getSharpen().isEnabled());
		assertFalse(c.getJobParts().getSharpen().isEnabled());
		fx(() -> b.getJobParts().getSpeed().setSpeed(2));
		assertEquals(2, a.getJobParts().getSpeed().getSpeed(), 1e-9);

		// start at the same time (1 s), end at the same time before the end (0.4 s)
		CutSection csa = a.getCutSections().get(0), csb = b.getCutSections().get(0);
		fx(() -> csa.setStartFrame(25));
		assertEquals(30, csb.startFrameProperty().get());
		fx(() -> csa.setEndFrame(38));
		assertEquals(45, csb.endFrameProperty().get());
		fx(() -> a.metaProps.outFormat.set(OutputCodec.OUT_FORMAT_GIF));
		assertEquals(OutputCodec.OUT_FORMAT_GIF, b.metaProps.outFormat.get());
		assertEquals(OutputCodec.OUT_FORMAT_GIF, b.getOutputSettings().getOutCodecs().get(0).getDisplayName());

		// once only one job is selected, changes stay with it
		fx(() -> basic.fxListJobs.getSelectionModel().clearAndSelect(0));
		fx(() -> a.getJobParts().getNoise().setEnabled(true));
		fx(() -> csa.setStartFrame(10));
		assertFalse(b.getJobParts().getNoise().isEnabled());
		assertEquals(30, csb.startFrameProperty().get());
	}

	/** Job 10: the basic row's toggles switch their fix on and select the row's job. */
	@Test
	public void basicRowTogglesSwitchFixesAndOpenPresetLibrary() throws Exception {
		Job a = job("v25.mp4"), b = job("v25.mp4");
		add(a, b);
		fx(() -> basic.fxListJobs.getSelectionModel().clearAndSelect(1));
		ListWidgetJobsViewBasic w = fx(() -> (ListWidgetJobsViewBasic) widget(a));
		fx(() -> {
			w.fxTbFlicker.fire();
			w.fxTbNoise.fire();
			w.fxTbShake.fire();
			w.fxTbSharpen.fire();
			w.fxTbTiltShift.fire();
			w.fxTbNoAudio.fire();
		});
		JobParts jps = a.getJobParts();
		assertTrue(jps.getFlicker().isEnabled() && jps.getNoise().isEnabled() && jps.getShake().isEnabled()
				&& jps.getSharpen().isEnabled() && jps.getTiltShift().isEnabled() && a.getOutputSettings().isRemoveAudio());
		assertFalse(b.getJobParts().getSharpen().isEnabled());
		assertEquals(List.of(a), selected());

		PseudoModalDialogManager pdm = PseudoModalDialogManager.getInstance(ctx);
		int open = fx(() -> pdm.getShowingCount());
		fx(() -> w.fxHandleBtnLpl());
		assertEquals(open + 1, (int) fx(() -> pdm.getShowingCount()));
		fx(() -> {
			Parent overlay = (Parent) rs.getOverlayPane().getChildren().get(0);
			for (Node n : overlay.lookupAll(".button"))
				if (((Button) n).isCancelButton())
					((Button) n).fire();
		});
		assertEquals(open, (int) fx(() -> pdm.getShowingCount()));
	}

	/** Job 10: each pop-over of the basic row edits the row's job; OK checks the choice. */
	@Test
	public void basicRowPopOversEditTheJob() throws Exception {
		Job a = job("v25.mp4");
		add(a);
		ListWidgetJobsViewBasic w = fx(() -> (ListWidgetJobsViewBasic) widget(a));
		JobParts jps = a.getJobParts();

		String effect = new EffectsLibrary(ctx).getEffectNames().get(0);
		fx(() -> w.fxTbEffect.fire());
		fx(() -> click(popOver(), effect));
		ok();
		assertTrue(jps.getEffect().isEnabled());
		assertEquals(effect, jps.getEffect().getEffectName());
		fx(() -> w.fxTbEffect.fire());
		assertFalse(jps.getEffect().isEnabled());

		// a pop-over opened while another still shows closes with its own OK
		fx(() -> w.fxTbEffect.fire());
		fx(() -> w.fxTbExposure.fire());
		waitUntil(() -> Window.getWindows().stream().filter(x -> x instanceof PopOver && x.isShowing()).count() == 1);
		fx(() -> ((Slider) popOver().lookup(".slider")).setValue(1.5));
		ok();
		assertTrue(jps.getColor().isEnabled());
		assertEquals(1.5, jps.getColor().getExposure(), 1e-9);

		fx(() -> w.fxTbRot.fire());
		fx(() -> ((RadioButton) node(popOver(), ".radio-button", JavaApplication.getLabel("rot90"))).fire());
		ok();
		assertTrue(jps.getRotateCrop().isEnabled());
		assertEquals(90, jps.getRotateCrop().getAngle(), 1e-9);

		// the lens fix stays off while the camera is unknown
		fx(() -> w.fxTbFisheye.fire());
		assertNotNull(fx(() -> popOver()));
		ok();
		assertFalse(jps.getFisheye().isEnabled());

		fx(() -> w.fxTbSpeed.fire());
		fx(() -> a.getOutputSettings().setOutFps(30));
		fx(() -> ((Button) node(popOver(), ".button", JavaApplication.getLabel("reset"))).fire());
		ok();
		assertTrue(jps.getSpeed().isEnabled());
		assertEquals(25, a.getOutputSettings().getOutFps(), 1e-9);

		fx(() -> w.fxHandleBtnOutput());
		fx(() -> ((TextField) popOver().lookup(".text-field")).setText("80"));
		assertEquals(80, a.metaProps.outWidth.get());
		fx(() -> ((Button) node(popOver(), ".button", JavaApplication.getLabel("reset"))).fire());
		assertEquals(160, a.metaProps.outWidth.get());
		ok();
	}

	/** Job 11: the row's start and end come from the mini player, and the range slider follows. */
	@Test
	public void trimTakesFramesFromMiniPlayer() throws Exception {
		Job a = job("v25.mp4");
		add(a);
		ListWidgetJobsViewWithCutSection w = fx(() -> (ListWidgetJobsViewWithCutSection) widget(a));
		CutSection cs = a.getCutSections().get(0);
		VideoPlayerC vpc = VideoPlayerC.getInstance(ctx);

		waitUntil(() -> w.vPlayer.fxSlider.getMax() > 0);
		int mid = fx(() -> {
			w.vPlayer.fxSlider.setValue(w.vPlayer.fxSlider.getMax() / 2);
			w.vPlayer.fxHandleSliderMouseReleased();
			int shown = vpc.getShowFrameIndex();
			w.fxHandleHyFrom();
			return shown;
		});
		assertTrue(mid > 20 && mid < 30);
		assertEquals(mid - 1, cs.startFrameProperty().get());
		assertEquals(mid - 1, fx(() -> w.rangeSlide.getLowValue()), 1e-6);

		// the row rebuilds its mini player when the job changes; wait until it is laid out
		waitUntil(() -> w.vPlayer.fxSlider.getMax() > 0);
		int late = fx(() -> {
			w.vPlayer.fxSlider.setValue(w.vPlayer.fxSlider.getMax() * 0.8);
			w.vPlayer.fxHandleSliderMouseReleased();
			int shown = vpc.getShowFrameIndex();
			w.fxHandleHyTill();
			return shown;
		});
		assertEquals(late, cs.endFrameProperty().get());
		assertEquals(late, fx(() -> w.rangeSlide.getHighValue()), 1e-6);

		// a thumb drag reaches the section when the drag ends
		fx(() -> {
			w.rangeSlide.setLowValueChanging(true);
			w.rangeSlide.setLowValue(5);
		});
		assertEquals(mid - 1, cs.startFrameProperty().get());
		fx(() -> w.rangeSlide.setLowValueChanging(false));
		assertEquals(5, cs.startFrameProperty().get());
		assertTrue(cs.isEnabled());

		// Undo gives the job new sections: the row shows and edits the job's first one
		settle();
		fx(() -> ctx.getApp().getUndoRedo().undo());
		CutSection undone = a.getCutSections().get(0);
		assertTrue(undone.startFrameProperty().get() != 5);
		assertEquals(undone.startFrameProperty().get(), fx(() -> w.rangeSlide.getLowValue()), 1e-6);
		waitUntil(() -> w.vPlayer.fxSlider.getMax() > 0);
		int end = fx(() -> {
			w.vPlayer.fxSlider.setValue(w.vPlayer.fxSlider.getMax() * 0.6);
			w.vPlayer.fxHandleSliderMouseReleased();
			int shown = vpc.getShowFrameIndex();
			w.fxHandleHyTill();
			return shown;
		});
		assertEquals(end, a.getCutSections().get(0).endFrameProperty().get());
	}

	// ---------------------------------------------------------------------------------------------

	private static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.set(cmd.size() - 1, dir.resolve(args[args.length - 1]).toString());
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * A job for a fresh copy of a clip. Saved settings are found by file name and size, so the
	 * name is new in each run.
	 */
	private static Job job(String clip) throws Exception {
		String name = dir.getFileName() + "-" + (copies++) + "-" + clip;
		File f = dir.resolve(name).toFile();
		Files.copy(dir.resolve(clip), f.toPath());
		return JobFactory.getInstance(ctx).getJob(f.getAbsolutePath(), JobPersistor.getInstance(ctx));
	}

	private static void add(Job... jobs) throws Exception {
		fx(() -> vt.addJobs(Arrays.asList(jobs)));
		for (Job j : jobs)
			waitUntil(() -> widget(j) != null && widget(j).job == j && widget(j).fxRoot.localToScreen(0, 0) != null);
	}

	/** The row showing the job (call on the FX thread). */
	private static ListWidgetJobsView widget(Job j) {
		return ListCellJobsViewBasic.getWidget(j);
	}

	private static List<Job> selected() throws Exception {
		return fx(() -> new ArrayList<>(basic.getSelectedJobs()));
	}

	private static void assertOrder(Job... jobs) throws Exception {
		assertEquals(Arrays.asList(jobs), fx(() -> new ArrayList<>(basic.getJobs())));
		List<File> saved = new ArrayList<>();
		for (Job j : jobs)
			saved.add(new File(j.getInputFile().getReadFileName()));
		assertEquals(saved, JobPersistor.getInstance(ctx).loadFilesList());
	}

	/** Releases a key on the job list, as the user's key press ends. */
	private static void key(KeyCode code, boolean ctrl) throws Exception {
		fx(() -> Event.fireEvent(basic.fxListJobs,
				new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, ctrl, false, false)));
	}

	private static void tab(Tab t) throws Exception {
		fx(() -> vt.fxTabPane.getSelectionModel().select(t));
		TestApp.waitFx();
		TestApp.waitFx();
	}

	/** Lets pending job saves (and the undo steps they push) finish. */
	private static void settle() throws Exception {
		Thread.sleep(500);
		TestApp.waitFx();
	}

	private static ListCell<?> cell(Job j) {
		for (Node n : basic.fxListJobs.lookupAll(".list-cell"))
			if (((ListCell<?>) n).getItem() == j)
				return (ListCell<?>) n;
		return null;
	}

	/** The content of the pop-over showing (call on the FX thread). */
	private static Parent popOver() {
		for (Window w : Window.getWindows())
			if (w instanceof PopOver && w.isShowing())
				return (Parent) ((PopOver) w).getContentNode();
		return null;
	}

	private static Node node(Parent p, String selector, String text) {
		for (Node n : p.lookupAll(selector))
			if (text.equals(((Labeled) n).getText()))
				return n;
		return null;
	}

	/** Clicks the label with the text, as the effects grid reacts to clicks on its labels. */
	private static void click(Parent p, String text) {
		((Label) node(p, ".label", text)).getOnMouseClicked().handle(null);
	}

	/** Presses the default (OK) button of the pop-over showing and checks that it closes. */
	private static void ok() throws Exception {
		fx(() -> {
			for (Node n : popOver().lookupAll(".button"))
				if (((Button) n).isDefaultButton())
					((Button) n).fire();
		});
		assertFalse(fx(() -> PopOverCreator.getInstance(ctx).hasOpenPops()));
		waitUntil(() -> popOver() == null);
	}

	private static void waitUntil(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!TestApp.onFx(c)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static <T> T fx(Callable<T> c) throws Exception {
		return TestApp.onFx(c);
	}

	private static void fx(Runnable r) throws Exception {
		TestApp.onFx(() -> {
			r.run();
			return null;
		});
	}
}
