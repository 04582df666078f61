package np.app.fixflick.control.filterpanels;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import np.app.fixflick.TestApp;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.SettingsTestKit;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Filter panel tests' helper: tiny media made with ffmpeg, jobs made by the program's JobFactory, the
 * editor opened the way JobsViewAdvanced.openEditor opens it (shown in a stage of its own), the photo
 * filter chain run as ImageProcessor runs it, and exports through a JobProcessor.
 */
class PanelKit {

	/** The test picture: colour bars, a circle and a counter. */
	static final String TESTSRC = "testsrc=size=160x120:rate=25";

	private static final AtomicInteger N = new AtomicInteger();
	private static File dir;
	private static IEditor openEditor;
	private static Stage openStage;

	static IContext ctx() throws Exception {
		return TestApp.app().getContext();
	}

	static synchronized File dir() throws Exception {
		if (dir == null) {
			dir = java.nio.file.Files.createTempDirectory("panels").toFile();
		}
		return dir;
	}

	/** A new uniquely named file in the test folder (the program keeps settings per file name). */
	static File file(String ext) throws Exception {
		return new File(dir(), "m" + N.incrementAndGet() + "-" + System.nanoTime() + "." + ext);
	}

	/** A 160x120 JPG of the given lavfi source. */
	static File photo(String lavfi) throws Exception {
		File f = file("jpg");
		ffmpeg("-f", "lavfi", "-i", lavfi, "-frames:v", "1", f.getPath());
		return f;
	}

	/** A 1 s, 25 fps H.264 clip of the given lavfi source, with a quiet sine sound track if asked. */
	static File clip(String lavfi, boolean sound) throws Exception {
		File f = file("mp4");
		List<String> a = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", lavfi));
		if (sound) {
			a.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=1,volume=0.1", "-c:a", "aac"));
		}
		a.addAll(Arrays.asList("-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", f.getPath()));
		ffmpeg(a.toArray(new String[0]));
		return f;
	}

	/** Runs ffmpeg and returns its console text (for "-i" that is the file's streams and meta data). */
	static String ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-y"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(60, TimeUnit.SECONDS);
		return out;
	}

	/** The length of a media file in seconds, as ffmpeg reports it. */
	static double duration(File f) throws Exception {
		String d = ffmpeg("-i", f.getPath()).replaceAll("(?s).*Duration: (\\d+):(\\d+):([\\d.]+).*", "$1 $2 $3");
		String[] hms = d.split(" ");
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
	}

	static Job job(File f) throws Exception {
		return JobFactory.getInstance(ctx()).getJob(f.getAbsolutePath());
	}

	/**
	 * Opens the editor for the job as JobsViewAdvanced.openEditor does, in a stage of its own, and
	 * waits until the player has taken its thumbnails (they share the frame grabber an export reuses).
	 */
	static IEditor editor(Job j) throws Exception {
		IEditor editor = TestApp.onFx(() -> {
			// one editor at a time, as in the program
			if (openEditor != null) {
				openEditor.stop();
				openEditor.dispose();
				openStage.close();
			}
			FxRootControl fxrc = FxTools.getInstance(ctx())
					.load(AppFace.get().getFxml(j.getInputFile().isImage() ? "PhotoEditor" : "VideoEditor"));
			IEditor ed = (IEditor) fxrc.controller;
			ed.setJob(j);
			openStage = new Stage();
			openStage.setScene(new Scene((Pane) fxrc.root, 1200, 800));
			openStage.show();
			openEditor = ed;
			return ed;
		});
		for (int i = 0; i < 200 && j.getVideoThumbnails().isRequired(); i++) {
			Thread.sleep(50);
		}
		TestApp.waitFx();
		return editor;
	}

	/** Runs c on the FX thread, then lets the FX thread finish what c queued. */
	static <T> T fx(Callable<T> c) throws Exception {
		T t = TestApp.onFx(c);
		TestApp.waitFx();
		return t;
	}

	/** The photo job's picture through its filter chain (demo watermark included), as ImageProcessor runs it. */
	static Mat filtered(Job j) throws Exception {
		org.op.video.processor.Image2Process i2p = new ImageReader().read(j);
		new ImageFilterer(ctx(), j.getFilters(false)).filter(i2p);
		return i2p.getMat();
	}

	/**
	 * Exports the job with a JobProcessor into a new folder, with the players stopped first as the
	 * export pane and dialog stop them; returns the written file.
	 */
	static File export(Job j, IEditor ed) throws Exception {
		fx(() -> {
			if (ed != null) ed.stop();
			VideoPlayerC.getInstance(ctx()).stop();
			return null;
		});
		File out = file("d");
		out.mkdirs();
		boolean ok = new JobProcessor(ctx(), out.getAbsolutePath() + File.separator).process(j, true);
		String w = j.getOutputSettings().getWrittenOutputFile();
		if (!ok || w == null || !new File(w).isFile()) {
			throw new AssertionError("export failed: " + ok + " " + w);
		}
		return new File(w);
	}

	/** The program's open pseudo-modal dialogs, last opened last. */
	@SuppressWarnings("unchecked")
	static List<PseudoModalDialog> dialogs() throws Exception {
		return new ArrayList<>((List<PseudoModalDialog>) field(PseudoModalDialogManager.getInstance(ctx()), "openDialogs"));
	}

	/** A mouse event of the given type at (x, y) in n's own coordinates. */
	static MouseEvent mouse(Node n, javafx.event.EventType<MouseEvent> type, double x, double y) {
		Point2D s = n.localToScene(x, y);
		return new MouseEvent(type, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1, false, false, false,
				false, true, false, false, false, false, false, null);
	}

	/** A field the controller keeps private (a slider or picker its code builds). */
	static <T> T field(Object o, String name) throws Exception {
		return SettingsTestKit.field(o, name);
	}

	/** Mean absolute difference of two pictures of one size, over all channels. */
	static double diff(Mat a, Mat b) {
		Mat d = new Mat();
		Core.absdiff(a, b, d);
		double[] m = Core.mean(d).val;
		return (m[0] + m[1] + m[2]) / 3;
	}

	/** Mean brightness over all channels. */
	static double mean(Mat m) {
		double[] v = Core.mean(m).val;
		return (v[0] + v[1] + v[2]) / 3;
	}

	static FiltersPanel panel(IEditor ed) {
		return ed.getFiltersPanel();
	}
}
