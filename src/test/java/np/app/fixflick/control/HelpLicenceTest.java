/*
 * Drives the About dialog, the start-up tutorial carousel and the licence key dialog in the
 * running test app. Every UI step runs on the FX thread through TestApp.onFx, and each dialog is
 * found with SettingsTestKit.dialog and polled with waitFor. The tests share the app's state:
 * tutorialShowsOncePerVersion expects the start to have stored the current version already, and
 * closeTutorials pages away any carousel a test leaves open. The key test enters a malformed key,
 * checks that the licence level stays 0, then runs the demo watermark filter on a grey frame to
 * show that it changes the pixels.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.SettingsTestKit.dialog;
import static np.app.fixflick.control.SettingsTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import np.app.fixflick.FxApp;
import np.app.fixflick.TestApp;
import np.app.fixflick.license.FxLicenseCheck;

import org.junit.Test;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.fx.dialogs.TutorialCarouselDialog;
import org.op.video.filter.FilterWatermarkBetaDemo;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/** Jobs 33, 34 and 35: About, the licence badge and key dialog, the tutorial carousel. */
public class HelpLicenceTest {

	/** Pages through the tutorial with Next; Next on the last picture closes it. */
	static void closeTutorials() throws Exception {
		// The dialog is looked up again on each round, so the loop ends once Next on the last
		// picture has closed the carousel, and it does nothing when none is open.
		for (TutorialCarouselDialog t; (t = dialog(TutorialCarouselDialog.class)) != null;) {
			// The loop variable is reassigned, so the lambda needs this effectively final copy.
			TutorialCarouselDialog tut = t;
			TestApp.onFx(() -> {
				tut.fxHandleBtnNext();
				return null;
			});
		}
	}

	@Test
	public void aboutShowsVersionLinksDocumentsAndTutorial() throws Exception {
		FxApp app = TestApp.app();
		Toolbar tb = TestApp.rootScene().getToolbar();
		TestApp.onFx(() -> {
			tb.fxHandleBtnAbout();
			return null;
		});
		AboutDialogPdf ad = waitFor(() -> dialog(AboutDialogPdf.class));
		// Waits for the licence link to read DEMO before the other fields are read.
		waitFor(() -> TestApp.onFx(() -> "DEMO".equals(ad.fxHypLicense.getText())));
		TestApp.onFx(() -> {
			assertTrue(ad.fxLblVersion.getText().startsWith(app.getAppDesc().appName + " v" + app.getAppDesc().appVersion));
			// The link box holds one child per web link of the app.
			assertEquals(app.getWebLinks().length, ad.fxHbWebLinks.getChildren().size());
			// both documents are bundled, so their links stay
			assertNotNull(ad.fxHypEula.getParent());
			assertNotNull(ad.fxHypManual.getParent());
			// A non-null resource means the document named by the label is on the classpath.
			assertNotNull(AboutDialogPdf.class.getResource(JavaApplication.getLabel("eulapath")));
			assertNotNull(AboutDialogPdf.class.getResource(JavaApplication.getLabel("manpath")));
			ad.fxHandleHypShowTut();
			return null;
		});
		waitFor(() -> dialog(TutorialCarouselDialog.class));
		closeTutorials();
		TestApp.onFx(() -> {
			ad.fxHandleBtnClose();
			return null;
		});
	}

	@Test
	public void tutorialShowsOncePerVersion() throws Exception {
		FxApp app = TestApp.app();
		AppOptionsStore opts = AppOptionsStore.getInstance(app.getContext());
		TestApp.waitFx();
		// the start has shown it for this version (now or on an earlier start)
		assertEquals(app.getAppDesc().appVersion, opts.getOption(72));
		closeTutorials();
		TestApp.onFx(() -> {
			// The stored version equals the current one, so this call must open no carousel.
			app.showTutorial(false);
			return null;
		});
		assertNull(dialog(TutorialCarouselDialog.class));

		TestApp.onFx(() -> {
			// An older stored version makes the next call show the tutorial and store the current
			// version again.
			opts.setOption(72, "0.9");
			app.showTutorial(false);
			return null;
		});
		waitFor(() -> dialog(TutorialCarouselDialog.class));
		assertEquals(app.getAppDesc().appVersion, opts.getOption(72));
		closeTutorials();
	}

	@Test
	public void invalidKeyIsRefusedAndExportStaysWatermarked() throws Exception {
		IContext ctx = TestApp.app().getContext();
		Toolbar tb = TestApp.rootScene().getToolbar();
		AppOptionsStore opts = AppOptionsStore.getInstance(ctx);
		TestApp.waitFx();
		TestApp.onFx(() -> {
			((Button) tb.fxHbLicense.getChildren().get(1)).fire(); // Buy
			return null;
		});
		LicenseKeyDialog kd = waitFor(() -> dialog(LicenseKeyDialog.class));
		TestApp.onFx(() -> {
			// The surrounding spaces are trimmed: the store receives the bare key as option 0.
			kd.fxTxtKey.setText("  AB12-CD34-EF56-GH78  ");
			return null;
		});
		waitFor(() -> TestApp.onFx(() -> JavaApplication.getLabel("keyinvalid").equals(kd.fxLblValid.getText())));
		assertEquals("AB12-CD34-EF56-GH78", opts.getOption(0));
		// The checker and the app both report level 0 for this key.
		assertEquals(0, FxLicenseCheck.getLicenseChecker(ctx).getLicenseLevel(opts.getOption(0)));
		assertEquals(0, TestApp.app().getLicenseLevel());
		TestApp.onFx(() -> {
			kd.fxHandleBtnClose();
			return null;
		});
		// Child 0 of the licence box is the badge label, and child 1 is the Buy button.
		waitFor(() -> TestApp.onFx(() -> "DEMO".equals(((Label) tb.fxHbLicense.getChildren().get(0)).getText())));

		// an unlicensed export frame carries the demo watermark
		Job j = JobFactory.getInstance(ctx).getJobDummy();
		// A 640x360 three-channel frame filled with grey 128; the clone keeps an untouched copy.
		Mat frame = new Mat(360, 640, CvType.CV_8UC3, new Scalar(128, 128, 128));
		Mat before = frame.clone();
		new FilterWatermarkBetaDemo(ctx).process(new Image2Process(0, 0, frame, j));
		Mat diff = new Mat();
		Core.absdiff(frame, before, diff);
		// reshape(1) views the three-channel difference as one channel, which countNonZero needs;
		// more than 1000 changed values counts as a painted watermark.
		assertTrue("watermark painted", Core.countNonZero(diff.reshape(1)) > 1000);
	}
}
