package np.app.fixflick.control;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.IContext;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Editor tests' helper: makes clips with ffmpeg, imports them as the import dialog does, opens the
 * editor by selecting the job in the advanced view and compares player frames with ffmpeg's.
 */
class EditorFixture {

	static IContext ctx() throws Exception {
		return TestApp.app().getContext();
	}

	/** Runs ffmpeg with the given arguments (quiet, overwrite) and fails on a non-zero exit. */
	static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue("ffmpeg " + cmd, p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
	}

	/**
	 * A 2 s, 25 fps, 320x240 test clip (50 frames) with a sine sound track. The name is made
	 * unique, since the program keeps each file's settings in its DB by name and size.
	 */
	static File clip(File dir, String name) throws Exception {
		File f = new File(dir, System.nanoTime() + name);
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=2",
				"-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", f.getAbsolutePath());
		return f;
	}

	/** Frame n of the clip as ffmpeg decodes it (BGR). */
	static Mat ffmpegFrame(File clip, int n) throws Exception {
		File png = new File(clip.getParentFile(), clip.getName() + "-" + n + ".png");
		if (!png.exists()) {
			ffmpeg("-i", clip.getAbsolutePath(), "-vf", "select=eq(n\\," + n + ")", "-vsync", "0", "-frames:v", "1", png.getAbsolutePath());
		}
		return Imgcodecs.imread(png.getAbsolutePath());
	}

	/** Mean absolute difference over all channels (a scaled to b); the largest value when b is empty. */
	static double diff(Mat a, Mat b) {
		if (b.empty()) {
			return Double.MAX_VALUE;
		}
		if (!a.size().equals(b.size())) {
			Mat r = new Mat();
			Imgproc.resize(a, r, b.size());
			a = r;
		}
		Mat d = new Mat();
		Core.absdiff(a, b, d);
		double[] m = Core.mean(d).val;
		return (m[0] + m[1] + m[2]) / 3;
	}

	/** The frame of the clip among n-3 .. n+3 that mat looks most like. */
	static int closestFrame(File clip, Mat mat, int n) throws Exception {
		int best = -1;
		double bestDiff = Double.MAX_VALUE;
		for (int i = Math.max(0, n - 3); i <= n + 3; i++) {
			double d = diff(mat, ffmpegFrame(clip, i));
			if (d < bestDiff) {
				bestDiff = d;
				best = i;
			}
		}
		return best;
	}

	/** The frame of the clip, among those near the given one, that the player shows. */
	static int shownFrame(File clip, VideoPlayerV p, int near) throws Exception {
		TestApp.waitFx();
		Mat m = TestApp.onFx(() -> p.getCurrentImage().getMat());
		if (m.channels() == 4) {
			Imgproc.cvtColor(m, m, Imgproc.COLOR_BGRA2BGR);
		}
		return closestFrame(clip, m, near);
	}

	/** Creates the job as the import dialog does and adds it to the list. */
	static Job importJob(File f) throws Exception {
		IContext ctx = ctx();
		Job j = JobFactory.getInstance(ctx).getJob(f.getAbsolutePath(), JobPersistor.getInstance(ctx));
		TestApp.onFx(() -> {
			TestApp.rootScene().getViewTabs().addJobs(Arrays.asList(j));
			return null;
		});
		return j;
	}

	/** Shows the advanced view and selects only j there, which opens its editor. */
	static IEditor openEditor(Job j) throws Exception {
		JobsViewAdvanced av = TestApp.onFx(() -> {
			ViewTabs vt = TestApp.rootScene().getViewTabs();
			vt.fxTabPane.getSelectionModel().select(vt.fxTabAdvanced);
			JobsViewAdvanced v = vt.getAdvancedView();
			v.fxListJobs.getSelectionModel().clearSelection();
			v.fxListJobs.getSelectionModel().select(j);
			return v;
		});
		waitFor("editor of " + j, () -> av.getOpenEditor() != null && av.getOpenEditor().getJob() == j);
		return av.getOpenEditor();
	}

	/**
	 * Waits until the player has shown the given frame for a while: a filter update redraws the
	 * frame 250 ms after a change, stepping the show index back meanwhile.
	 */
	static void waitShown(VideoPlayerV p, int frame) throws Exception {
		long[] since = { System.currentTimeMillis() };
		try {
			waitFor("frame " + frame, () -> {
				if (p.getShowingFrameIndex() != frame + 1 || p.getShowingImageOriginal() == null) {
					since[0] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - since[0] > 800;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", show index " + p.getShowingFrameIndex() + ", image " + p.getShowingImageOriginal());
		}
	}

	/** The newest open pseudo-modal dialog of the given type, or null. */
	@SuppressWarnings("unchecked")
	static <T extends PseudoModalDialog> T dialog(Class<T> type) throws Exception {
		if (!Platform.isFxApplicationThread()) {
			return TestApp.onFx(() -> dialog(type));
		}
		{
			Field f = PseudoModalDialogManager.class.getDeclaredField("openDialogs");
			f.setAccessible(true);
			List<PseudoModalDialog> open = (List<PseudoModalDialog>) f.get(PseudoModalDialogManager.getInstance(ctx()));
			for (int i = open.size() - 1; i >= 0; i--) {
				if (type.isInstance(open.get(i))) {
					return (T) open.get(i);
				}
			}
			return null;
		}
	}

	/** Polls c (on the FX thread) every 50 ms for up to 30 s. */
	static void waitFor(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(TestApp.onFx(c))) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
