package np.app.fixflick.control;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import np.app.fixflick.TestApp;

import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.video.job.Job;

/**
 * Helpers of the settings, presets, calibration and help tests: photos made with ffmpeg, jobs
 * imported through the program's own import dialog, and the dialogs a handler opened.
 */
public class SettingsTestKit {

	private static File dir;

	/** The temp folder of the test media. */
	public static synchronized File dir() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("settingstest").toFile();
		}
		return dir;
	}

	/**
	 * A test-pattern photo of the given size, made with ffmpeg in the temp folder. The name starts
	 * with the folder's, since the program keeps a job's settings per file name and size.
	 */
	public static File photo(String name, int w, int h) throws Exception {
		File f = new File(dir(), dir().getName() + "-" + name);
		if (!f.exists()) {
			Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
					"testsrc=size=" + w + "x" + h + ":rate=1", "-frames:v", "1", f.getAbsolutePath()).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("ffmpeg failed for " + f);
			}
		}
		return f;
	}

	/** Imports the files through RootScene.createJobs and returns their jobs in the same order. */
	public static List<Job> importJobs(File... files) throws Exception {
		TestApp.get();
		TestApp.onFx(() -> {
			TestApp.rootScene().createJobs(new ArrayList<>(Arrays.asList(files)));
			return null;
		});
		List<Job> jobs = new ArrayList<>();
		for (File f : files) {
			jobs.add(waitFor(() -> TestApp.onFx(() -> {
				for (Job j : TestApp.rootScene().getViewTabs().getAdvancedView().getAllJobs()) {
					if (new File(j.getInputFile().getReadFileName()).equals(f)) {
						return j;
					}
				}
				return null;
			})));
		}
		return jobs;
	}

	/** The newest open pseudo-modal dialog of the given type, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends PseudoModalDialog> T dialog(Class<T> type) throws Exception {
		return TestApp.onFx(() -> {
			PseudoModalDialogManager m = PseudoModalDialogManager.getInstance(TestApp.app().getContext());
			Field f = PseudoModalDialogManager.class.getDeclaredField("openDialogs");
			f.setAccessible(true);
			List<PseudoModalDialog> open = (List<PseudoModalDialog>) f.get(m);
			for (int i = open.size() - 1; i >= 0; i--) {
				if (type.isInstance(open.get(i))) {
					return (T) open.get(i);
				}
			}
			return null;
		});
	}

	/** A field a class keeps private (a control its code builds, a sub-panel), looked up in its superclasses too. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Polls c (off the FX thread) until it gives a non-null, non-false value; 20 s at most. */
	public static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			T v = c.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
