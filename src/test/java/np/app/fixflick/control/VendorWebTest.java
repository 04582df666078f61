/*
 * Runs the program's web features against a local HTTP server started as a separate Java process.
 * The startStandIn method picks a free loopback port, launches the server with a record file and
 * the /vendor resource folder, waits until it accepts connections, and then points the program at
 * it. Each test drives the UI on the FX thread through TestApp.onFx, waits for the expected dialog
 * with top(), and reads what the program sent back out of the record file through lastRecord. The
 * closeDialogs method runs after every test and closes every pseudo-modal dialog, so the next
 * test's top() only sees dialogs it opened itself.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import np.app.fixflick.TestApp;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.usercalib.UserCameras;
import np.app.fixflick.view.ListCellJobsViewBasic;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.TrialPeriodChecker;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.DownloaderDialog;
import org.op.tools.fx.dialogs.ExceptionDialog;
import org.op.tools.fx.dialogs.InputDialog;
import org.op.tools.fx.dialogs.NewVersionDialog;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialogManager;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.presets.Preset;
import org.opencv.core.Size;

/**
 * Jobs 30, 32, 36, 38 and 39 against the vendor stand-in (stubs/VendorStandIn.java), which this
 * test starts on a free loopback port; the program reaches it through -Dlqd.opt.vendorurl.
 */
public class VendorWebTest {

	/**
	 * The server process, shared by all tests and destroyed once in stopStandIn.
	 */
	private static Process standIn;
	/**
	 * Temp file the server writes one tab-separated line to for each request. As lastRecord reads
	 * it, field 1 is the path, field 2 the status, and the rest are name=value form fields.
	 */
	private static Path record;
	/**
	 * Scheme, loopback host and port of the server, with no trailing slash, so configured URLs can
	 * be checked with startsWith(base + "/").
	 */
	private static String base;
	private static IContext ctx;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// freePort binds port 0 and closes the socket again, so only the number is kept and the
		// server binds it itself.
		int port = freePort();
		record = Files.createTempFile("vendor-record", ".txt");
		// Paths.get on the resource URI needs /vendor to be a plain folder on disk, not an entry
		// inside a jar.
		Path folder = Paths.get(VendorWebTest.class.getResource("/vendor").toURI());
		// Starts the server file with the java launcher of the running JDK, in single-file source
		// mode. It passes the port, the record path and the folder, and inheritIO sends the
		// server's output to the test console.
		standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/VendorStandIn.java",
				"" + port, record.toString(), folder.toString()).inheritIO().start();
		// Tries to connect every 100 ms, and the first connection that succeeds ends the loop.
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException notYet) {
				// Fails after 300 tries (about 30 s), or as soon as the server process has exited.
				assertTrue("stand-in did not start", i < 300 && standIn.isAlive());
				Thread.sleep(100);
			}
		}
		base = "http://127.0.0.1:" + port;
		System.setProperty("lqd.opt.vendorurl", base);
		ctx = TestApp.app().getContext();
	}

	@AfterClass
	public static void stopStandIn() {
		// Cleared so that later code in the same JVM no longer gets the port of a server that is
		// being shut down.
		System.clearProperty("lqd.opt.vendorurl");
		standIn.destroy();
	}

	@After
	public void closeDialogs() throws Exception {
		TestApp.onFx(() -> {
			// close is not public, so it is called reflectively, on the FX thread.
			Method close = PseudoModalDialog.class.getDeclaredMethod("close");
			close.setAccessible(true);
			// The loop runs over an array copy, so closing a dialog can change the manager's list
			// without disturbing the iteration.
			for (PseudoModalDialog d : openDialogs().toArray(new PseudoModalDialog[0]))
				close.invoke(d);
			return null;
		});
		TestApp.waitFx();
	}

	/** Job 30: the library the stand-in serves is previewed, a preset installed, then applied. */
	@Test
	public void presetLibraryIsDownloadedInstalledAndApplied() throws Exception {
		// The photo gets its own temp folder, and the job is built straight from the path by
		// JobFactory rather than through the import dialog.
		Path photo = Files.createTempDirectory("lpl").resolve("p.jpg");
		new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", photo.toString())
				.inheritIO().start().waitFor();
		Job job = JobFactory.getInstance(ctx).getJob(photo.toString());
		TestApp.onFx(() -> {
			TestApp.rootScene().getViewTabs().fxTabPane.getSelectionModel().select(0);
			TestApp.rootScene().getViewTabs().addJobs(Arrays.asList(job));
			return null;
		});
		try {
			// The job's list widget exists only once its cell has been built; the local waitFor
			// re-checks on the FX thread every 100 ms.
			waitFor(() -> ListCellJobsViewBasic.getWidget(job) != null);
			TestApp.onFx(() -> {
				((ListWidgetJobsViewBasic) ListCellJobsViewBasic.getWidget(job)).fxHandleBtnLpl();
				return null;
			});
			LplPreviewDialog dlg = top(LplPreviewDialog.class);
			// Two children means the library's entry has arrived at index 1. It is a VBox whose
			// first child is the title row, with the name label at 0 and the link at 2.
			waitFor(() -> dlg.fxFpRoot.getChildren().size() == 2);
			Hyperlink link = TestApp.onFx(() -> {
				HBox title = (HBox) ((VBox) dlg.fxFpRoot.getChildren().get(1)).getChildren().get(0);
				assertEquals("Warm Sun", ((javafx.scene.control.Label) title.getChildren().get(0)).getText());
				return (Hyperlink) title.getChildren().get(2);
			});
			TestApp.onFx(() -> {
				// The first fire installs the preset; after that the link's text turns into the
				// apply label, and a second fire applies it.
				link.fire();
				return null;
			});
			// Read back through PresetReader, so the check covers what was written, not what the
			// dialog shows.
			Preset installed = Preset.get(new PresetReader(ctx).readLplPresets(), "Warm Sun");
			assertNotNull("installed", installed);
			assertEquals(25, installed.getJob().getJobParts().getColor().getTemp());
			assertEquals(JavaApplication.getLabel("apply"), link.getText());
			TestApp.onFx(() -> {
				link.fire();
				return null;
			});
			// applying hands the name to the job, which takes the preset's settings over
			assertEquals(25, job.getJobParts().getColor().getTemp());
		} finally {
			// Runs even when an assertion fails, so the preset and the job do not leak into other
			// tests.
			new PresetWriter(ctx).deletePreset("Warm Sun");
			TestApp.onFx(() -> TestApp.rootScene().getViewTabs().getAllJobs().remove(job));
		}
	}

	/** Job 32: a saved camera profile is submitted with the name the user types. */
	@Test
	public void cameraProfileIsSubmitted() throws Exception {
		// A mock calibration for 640x480, saved under a fixed name so the calibration dialog's
		// list can select it.
		CalibData calib = CalibData.getMockupCalibration(ctx, new Size(640, 480));
		new UserCameras(ctx).saveCamera("StandInCam", calib);
		try {
			TestApp.onFx(() -> {
				FxRootControl fxrc = FxTools.getInstance(ctx).load(AppFace.get().getFxml("CameraCalib"));
				CameraCalib cc = (CameraCalib) fxrc.controller;
				cc.setParent(TestApp.rootScene());
				cc.show(fxrc, "camera", true);
				cc.fxLstCameras.getSelectionModel().select("StandInCam");
				cc.fxHandleBtnSubmitCam();
				return null;
			});
			// The submit handler asks for a name in an InputDialog; filling its first field and
			// pressing OK sends the post.
			fillAndOk(top(InputDialog.class), "Mein Gerät");
			Map<String, String> post = waitForPost("/submitcam.php");
			String xml = new UserCameras(ctx).getXml("StandInCam", calib);
			String br = System.lineSeparator();
			// The platform line separator is used, so the check holds on every OS. On Linux the
			// expected message is the typed name, "\n\n", the camera XML and "\n".
			assertEquals("Mein Gerät" + br + br + xml + br, post.get("msg"));
			assertNotNull(post.get("check"));
		} finally {
			new UserCameras(ctx).deleteCameras(Arrays.asList("StandInCam"));
		}
	}

	/** Job 36: contact us posts name, address, subject and the message with the log attached. */
	@Test
	public void contactUsPostsTheFormWithTheLog() throws Exception {
		TestApp.onFx(() -> {
			// The mail button opens a form whose text fields are, in order, name, address, subject
			// and message.
			TestApp.rootScene().getToolbar().fxBtnMail.fire();
			return null;
		});
		// an invalid address posts nothing and reopens the form with what was typed
		fillAndOk(top(InputDialog.class), "Ann Lee", "ann@", "Hello", "Café Data: 42");
		// The bad address first brings up an alert; pressing its OK reopens the form.
		AlertDialog err = top(AlertDialog.class);
		TestApp.onFx(() -> {
			err.fxBtnOk.fire();
			return null;
		});
		// Lets the reopened form be pushed before top() looks for it.
		TestApp.waitFx();
		InputDialog again = top(InputDialog.class);
		assertEquals("Ann Lee", TestApp.onFx(() -> fields(again).get(0).getText()));
		// null means the record has no line whose path ends with /contactus.php.
		assertEquals(null, lastRecord("/contactus.php"));

		TestApp.onFx(() -> {
			// Only the address is corrected; the other fields keep the text the reopened form was
			// filled with.
			fields(again).get(1).setText("ann@example.org");
			again.fxBtnOk.fire();
			return null;
		});
		Map<String, String> post = waitForPost("/contactus.php");
		assertEquals("Ann Lee", post.get("name"));
		assertEquals("ann@example.org", post.get("email"));
		assertEquals("Hello", post.get("subject"));
		// "Data" in the message is sent masked as "D_TA", followed by a blank line, "APPLOG:" and
		// the log. The version info is expected in that log.
		assertTrue(post.get("msg"), post.get("msg").startsWith("Café D_TA: 42\n\nAPPLOG:\n"));
		assertTrue("log attached", post.get("msg").contains(TestApp.app().getFullVersionInfo()));
	}

	/** Job 38: the version text the stand-in serves (at the face's address) is offered as new version; its download. */
	@Test
	public void newVersionIsOfferedAndDownloaded() throws Exception {
		Toolbar tb = TestApp.rootScene().getToolbar();
		// Kept so the finally block can restore it, since the test later points this property at a
		// missing file.
		String check = properties().getProperty("checknewversion");
		try {
			TestApp.onFx(() -> {
				tb.checkNewerVersion();
				return null;
			});
			waitFor(() -> tb.fxHypNewerVersion.isVisible());
			assertEquals(JavaApplication.getLabel("cnewversion"), tb.fxHypNewerVersion.getText());
			TestApp.onFx(() -> {
				tb.fxHypNewerVersion.fire();
				return null;
			});
			NewVersionDialog nvd = top(NewVersionDialog.class);
			// The label reads the running version, " -> ", then the version text the server
			// returned.
			assertEquals(TestApp.app().getAppDesc().appVersion + " -> 9.9.9", nvd.fxLblVersion.getText());

			// the download dialog fetches the file (the installer step after it is for Windows and Mac)
			File saveTo = File.createTempFile("setup", ".bin");
			// Counted down by the completion callback passed to setData, and awaited for at most
			// 20 s.
			CountDownLatch done = new CountDownLatch(1);
			DownloaderDialog dd = TestApp.onFx(() -> {
				FxRootControl fxrc = FxTools.getInstance(ctx).load(DownloaderDialog.FXML);
				DownloaderDialog d = (DownloaderDialog) fxrc.controller;
				d.setData(null, TestApp.app().getPropertyString("directdownload"), saveTo.getPath(), null, -1, done::countDown);
				d.show(fxrc, "download", false);
				return d;
			});
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertTrue(dd.isSuccess());
			// The saved bytes must equal the resource file the server serves.
			assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(VendorWebTest.class.getResource("/vendor/downloads/setup.bin").toURI())),
					Files.readAllBytes(saveTo.toPath())));
			// the version history the dialog links to is served there too
			assertTrue(new HttpRequestHelper(ctx).executeGetRequest(TestApp.app().getPropertyString("versionhist")).contains("9.9.9"));

			// an HTML page (the stand-in's 404) is not a version: the link hides
			properties().setProperty("checknewversion", base + "/no-such-file.txt");
			// The check runs again against a path the server does not have, so its answer is the
			// HTML 404 page.
			TestApp.onFx(() -> {
				tb.checkNewerVersion();
				return null;
			});
			waitFor(() -> !tb.fxHypNewerVersion.isVisible());
		} finally {
			// Restores the original URL even if an assertion above failed.
			properties().setProperty("checknewversion", check);
		}
	}

	/** Job 39: the exception dialogs post the trace, with "Data:" masked. */
	@Test
	public void errorReportPostsTheTrace() throws Exception {
		TestApp.onFx(() -> {
			// The message carries "Data:" so the masking can be checked in the post.
			FxDialogs.getInstance(ctx).exception("boom\nData: 42");
			return null;
		});
		ExceptionDialog ed = top(ExceptionDialog.class);
		TestApp.onFx(() -> {
			ed.fxBtnResport.fire();
			return null;
		});
		// Masking turns "Data: 42" into "D_TA: 42" and leaves the rest of the trace unchanged.
		assertEquals("boom\nD_TA: 42", waitForPost("/errorreport.php").get("error"));

		// the modal dialog of an uncaught error (it blocks in showAndWait, so it is opened later)
		javafx.application.Platform.runLater(() -> FxDialogs.getInstance(ctx).exceptionInRealDialog(new IllegalStateException("real boom"), true, true));
		// reportButton returns null until the modal dialog's stage is showing.
		waitFor(() -> reportButton() != null);
		TestApp.onFx(() -> {
			reportButton().fire();
			return null;
		});
		// Once the report is sent the dialog closes, and the button is no longer found in any
		// showing window.
		waitFor(() -> reportButton() == null);
		// The posted trace begins with the exception class and its message.
		assertTrue(lastRecord("/errorreport.php").get("error").startsWith("java.lang.IllegalStateException: real boom"));
	}

	/** The licence and trial endpoints refuse; the program's trial parsing then grants nothing. */
	@Test
	public void licenceAndTrialEndpointsGrantNothing() throws Exception {
		HttpRequestHelper rh = new HttpRequestHelper(ctx);
		// Both endpoints must be configured under the server's base URL.
		for (String id : new String[] { JavaApplication.STR_ID_URL_TRIALCHECK, JavaApplication.STR_ID_URL_LICCHECK }) {
			String url = TestApp.app().getString(id);
			assertTrue(url, url.startsWith(base + "/"));
			// The server refuses with 403 and no body, so the request helper returns an empty
			// string.
			String answer = rh.executeGetRequest(url + "?uid=ABC&start=trial");
			assertEquals("", answer);
			assertEquals("403", lastRecord(url.substring(base.length())).get("status"));
			// Parsing that empty answer must leave no expiry and no extension.
			TrialPeriodChecker.TrialStatus ts = new TrialPeriodChecker(ctx).new TrialStatus(answer);
			assertNull(ts.expire);
			assertFalse(ts.extendable);
		}
	}

	/**
	 * A server that is down: the download from it fails fast (no HTTP retries with waits on this
	 * path), the error is shown, and the program goes on.
	 */
	@Test
	public void serverDownIsReportedAndTheProgramGoesOn() throws Exception {
		String download = properties().getProperty("directdownload");
		try {
			// A port that was free a moment ago, so nothing listens on it and the connection is
			// refused.
			properties().setProperty("directdownload", "http://127.0.0.1:" + freePort() + "/setup.exe");
			TestApp.onFx(() -> {
				FxRootControl fxrc = FxTools.getInstance(ctx).load(NewVersionDialog.FXML);
				NewVersionDialog nvd = (NewVersionDialog) fxrc.controller;
				nvd.setData("9.9.9");
				nvd.show(fxrc, "new", true);
				nvd.fxHandleBtnDownloadInstall();
				return null;
			});
			// Waits until the dialog on top is an AlertDialog, which is the download error.
			waitFor(() -> openDialogs().size() > 0 && openDialogs().get(openDialogs().size() - 1) instanceof AlertDialog);
			AlertDialog err = top(AlertDialog.class);
			// The message starts with the text of the cdlerr3 label.
			assertTrue(err.fxLblMessage.getText(), err.fxLblMessage.getText().startsWith(JavaApplication.getLabel("cdlerr3")));
			// The main stage still showing means the program carried on after the error.
			assertTrue(TestApp.onFx(() -> TestApp.app().getMainStage().isShowing()));
		} finally {
			properties().setProperty("directdownload", download);
		}
	}

	// ---- helpers

	private static int freePort() throws IOException {
		// Backlog 1 on the loopback interface; try-with-resources closes the socket before the
		// number is returned.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Reflection reaches the app's private Properties object itself, so setProperty on the result
	 * changes what the program reads.
	 */
	private static Properties properties() throws Exception {
		Field f = JavaFxApplication.class.getDeclaredField("properties");
		f.setAccessible(true);
		return (Properties) f.get(TestApp.app());
	}

	@SuppressWarnings("unchecked")
	private static List<PseudoModalDialog> openDialogs() throws Exception {
		// The manager's live list, whose last element is the dialog on top.
		Field f = PseudoModalDialogManager.class.getDeclaredField("openDialogs");
		f.setAccessible(true);
		return (List<PseudoModalDialog>) f.get(PseudoModalDialogManager.getInstance(ctx));
	}

	/** The dialog on top, once it is of the given class. */
	private static <T> T top(Class<T> c) throws Exception {
		// Waits up to about 20 s for the top dialog to have class c, then casts it on the FX
		// thread.
		waitFor(() -> openDialogs().size() > 0 && c.isInstance(openDialogs().get(openDialogs().size() - 1)));
		return TestApp.onFx(() -> c.cast(openDialogs().get(openDialogs().size() - 1)));
	}

	private static List<TextInputControl> fields(InputDialog d) {
		// The text inputs are returned in the grid's child order, which is the order fillAndOk
		// fills.
		return Arrays.asList(d.fxGrid.getChildren().stream().filter(n -> n instanceof TextInputControl).toArray(TextInputControl[]::new));
	}

	private static void fillAndOk(InputDialog d, String... values) throws Exception {
		TestApp.onFx(() -> {
			// values[i] goes to the i-th field, and there must not be more values than fields.
			for (int i = 0; i < values.length; i++)
				fields(d).get(i).setText(values[i]);
			d.fxBtnOk.fire();
			return null;
		});
	}

	/** The report button of a showing modal exception dialog, or null. */
	private static Button reportButton() {
		for (Window w : Window.getWindows()) {
			// Only showing Stages are searched, looked up by the node id fxBtnReport.
			Node n = w instanceof Stage && w.isShowing() ? w.getScene().lookup("#fxBtnReport") : null;
			if (n != null)
				return (Button) n;
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// The condition runs on the FX thread; with 200 tries 100 ms apart, the wait fails after
		// about 20 s.
		for (int i = 0; !TestApp.onFx(c); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(100);
		}
	}

	private static Map<String, String> waitForPost(String path) throws Exception {
		// Reads the record file again on every pass, for up to 200 passes 100 ms apart.
		for (int i = 0; lastRecord(path) == null; i++) {
			assertTrue("nothing posted to " + path, i < 200);
			Thread.sleep(100);
		}
		return lastRecord(path);
	}

	/** The status and form fields the stand-in recorded last for a path ending so, or null. */
	private static Map<String, String> lastRecord(String path) throws IOException {
		// The whole file is read on each call, and it is scanned from the end, so the newest
		// matching request wins.
		List<String> lines = Files.readAllLines(record, StandardCharsets.UTF_8);
		for (int i = lines.size() - 1; i >= 0; i--) {
			String[] f = lines.get(i).split("\t");
			// Matching by suffix lets callers pass either a bare path or the path part of a full
			// URL.
			if (!f[1].endsWith(path))
				continue;
			Map<String, String> m = new HashMap<>();
			m.put("status", f[2]);
			for (int k = 3; k < f.length; k++) {
				// The split is at the first '=', so values may themselves contain '='; every field
				// must contain one.
				int eq = f[k].indexOf('=');
				m.put(f[k].substring(0, eq), unescape(f[k].substring(eq + 1)));
			}
			return m;
		}
		return null;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash followed by n, r or t becomes that control character, and any other char
			// after a backslash is kept as it is, so "\\" gives one backslash. For example, a, \,
			// n, b gives a, newline, b. A lone trailing backslash is copied unchanged.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
