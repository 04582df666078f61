package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Hyperlink;
import np.app.fixflick.FxApp;
import np.app.fixflick.TestApp;
import np.app.fixflick.license.FxLicenseCheck;

import org.junit.Test;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AboutDialogPdf;

/**
 * Job 37 and the links of jobs 32 to 34: rate, forum, social, the About web link and documents, the
 * key link and the calibration chessboard and sample are handed to the OS. Runs the program in a
 * second JVM whose desktop handler of links and documents (and xdg-open) is a recorder.
 */
public class LinksTest {

	/** The second JVM: clicks every link, waits for the recorder, then stops at once. */
	public static void main(String[] args) throws Exception {
		File log = new File(args[0]);
		TestApp.get();
		Toolbar tb = TestApp.rootScene().getToolbar();
		TestApp.onFx(() -> {
			tb.fxHandleBtnRate();
			tb.fxHandleBtnForum();
			tb.fxHandleBtnSocial();
			tb.fxHandleBtnAbout();
			new FxLicenseCheck(TestApp.app().getContext()).showLicenseKeyInput(null);
			CameraCalib cc = (CameraCalib) FxTools.getInstance(TestApp.app().getContext()).load(AppFace.get().getFxml("CameraCalib")).controller;
			cc.fxHandleHyperlinkChessboard();
			cc.fxHandleHyperlinkSample();
			return null;
		});
		AboutDialogPdf ad = waitFor(() -> dialog(AboutDialogPdf.class));
		LicenseKeyDialog kd = waitFor(() -> dialog(LicenseKeyDialog.class));
		TestApp.onFx(() -> {
			((Hyperlink) ad.fxHbWebLinks.getChildren().get(0)).fire();
			ad.fxHandleBtnEula();
			ad.fxHandleBtnManual();
			kd.fxHandleGetKey();
			return null;
		});
		try {
			waitFor(() -> log.exists() && Files.readAllLines(log.toPath()).size() >= 9);
		} finally {
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * Runs main of the class in a second JVM (its argument: the record file) whose desktop handler
	 * of web links, PDFs and JPGs, and xdg-open, is a recorder of what it is asked to open (URL and,
	 * for a file, its first letters); returns the recorded lines.
	 */
	static List<String> openedInSecondJvm(Class<?> main) throws Exception {
		File dir = Files.createTempDirectory("links").toFile();
		File log = new File(dir, "opened.txt");
		File rec = new File(dir, "bin/xdg-open");
		write(rec, "#!/bin/sh\nf=\"${1#file:}\"\necho \"$1 $(head -c 4 \"$f\" 2>/dev/null | tr -cd '%A-Z')\" >> '" + log + "'\n");
		rec.setExecutable(true);
		String types = "x-scheme-handler/http;x-scheme-handler/https;application/pdf;image/jpeg;";
		write(new File(dir, "data/applications/recorder.desktop"),
				"[Desktop Entry]\nType=Application\nName=Recorder\nExec=" + rec + " %u\nMimeType=" + types + "\n");
		write(new File(dir, "config/mimeapps.list"), "[Default Applications]\n" + types.replace(";", "=recorder.desktop\n"));

		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Duser.home=" + dir.getAbsolutePath(), "-cp",
				System.getProperty("java.class.path"), main.getName(), log.getAbsolutePath());
		pb.environment().put("PATH", rec.getParent() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("XDG_DATA_HOME", new File(dir, "data").getPath());
		pb.environment().put("XDG_CONFIG_HOME", new File(dir, "config").getPath());
		pb.redirectErrorStream(true).redirectOutput(new File(dir, "child.log"));
		Process p = pb.start();
		assertTrue("second JVM ends", p.waitFor(120, TimeUnit.SECONDS));
		return Files.readAllLines(log.toPath());
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@Test
	public void linksAndDocumentsAreHandedToTheOs() throws Exception {
		FxApp app = TestApp.app();
		List<String> opened = openedInSecondJvm(LinksTest.class);
		String all = String.join("\n", opened);
		for (String url : new String[] { app.getPropertyString("reviewlink"), app.getPropertyString("forum"),
				app.getString("urlsocial"), app.getWebLinks()[0].split("###")[1], JavaApplication.getLabel("linkgetkey") }) {
			assertTrue(url + " in " + all, opened.stream().anyMatch(l -> l.startsWith(url + " ")));
		}
		// the EULA, manual and chessboard PDFs and the sample photo are copied out and opened
		assertTrue(all, opened.stream().filter(l -> l.endsWith(".pdf %PDF")).count() == 3);
		assertTrue(all, opened.stream().anyMatch(l -> l.endsWith(".jpg ")));
	}
}
