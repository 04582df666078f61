package np.app.fixflick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import np.app.videoimprove.LqdViAppLaunch;

import org.junit.Assume;
import org.junit.Test;

/** The program, started with its splash preloader as the start command starts it, ends when its window is closed. */
public class ProgramExitTest {

	/** The program in a JVM of its own: its main window gets a close request, as from the title bar, once it shows. */
	public static void main(String[] args) throws Exception {
		Thread closer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
					Platform.runLater(() -> {
						for (Window w : new ArrayList<>(Window.getWindows())) {
							if (w.isShowing() && ((Stage) w).getStyle() == StageStyle.DECORATED) {
								w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
							}
						}
					});
				} catch (IllegalStateException notStarted) {
					// the toolkit is not up yet
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		LqdViAppLaunch.main(args);
	}

	@Test
	public void closingTheMainWindowEndsTheProgram() throws Exception {
		Assume.assumeTrue("no OpenCV 3.4 build for this architecture", "amd64".equals(System.getProperty("os.arch")));
		Files.createDirectories(Paths.get(System.getProperty("user.home")));
		File home = Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "exit").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Duser.home=" + home,
				"-Djavafx.preloader=" + SplashScreenLoader.class.getName(), ProgramExitTest.class.getName()).inheritIO().start();
		try {
			assertTrue("the program still runs after its window was closed", p.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}
}
