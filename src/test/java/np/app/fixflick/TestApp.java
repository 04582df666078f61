package np.app.fixflick;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import np.app.videoimprove.LqdViAppLaunch;

import org.junit.Assume;

/**
 * Starts the program once per test JVM through its own start path (the real face, FXML and
 * RootScene) and runs code on the FX thread. Each start gets a new user.home under the one the
 * build gives (target/home), so the program's folder and database are that test class's own.
 */
public class TestApp {

	private static LqdViAppLaunch launcher;

	/**
	 * The launcher after FxAppLaunch.start has run; started on first use. The start loads OpenCV's
	 * native library, which exists for x86_64 only: elsewhere the calling test is skipped.
	 */
	public static synchronized LqdViAppLaunch get() throws Exception {
		Assume.assumeTrue("no OpenCV 3.4 build for this architecture", "amd64".equals(System.getProperty("os.arch")));
		if (launcher == null) {
			Files.createDirectories(Paths.get(System.getProperty("user.home")));
			System.setProperty("user.home", Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "app").toString());
			try {
				Platform.startup(() -> { });
			} catch (IllegalStateException alreadyStarted) {
				// toolkit already running
			}
			Platform.setImplicitExit(false);
			launcher = onFx(() -> {
				LqdViAppLaunch l = new LqdViAppLaunch();
				l.start(new Stage());
				return l;
			});
		}
		return launcher;
	}

	public static FxApp app() throws Exception {
		return get().fxapp;
	}

	public static RootScene rootScene() throws Exception {
		return get().rootScene;
	}

	/** Runs c on the FX thread and waits for its result (60 s at most). */
	public static <T> T onFx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(60, TimeUnit.SECONDS);
	}

	/** Lets the FX thread run what was queued before this call. */
	public static void waitFx() throws Exception {
		onFx(() -> null);
	}
}
