/*
 * Saves a user calibration through UserCameras under a name full of quote and ampersand
 * characters. It then finds the calibration through CameraLibrary, both by that name and by a
 * portrait frame of the same size, and checks that all eleven numbers come back exactly. Finally
 * it deletes the calibration and checks that the library no longer has it.
 */
package org.op.opencv.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.util.HashMap;
import java.util.List;

import np.app.fixflick.TestApp;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.Test;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.IContext;
import org.opencv.core.Size;

/**
 * A user's calibration, saved as UserCameras writes its XML, comes back through
 * CameraLibrary.parseCalibrationNode as a camera that imported clips of its size are matched to.
 */
public class CameraLibraryTest {

	@Test
	public void userCalibrationRoundTrip() throws Exception {
		assumeTrue("no OpenCV 3.4 build for this architecture", "amd64".equals(System.getProperty("os.arch")));
		IContext ctx = TestApp.app().getContext();
		HashMap<String, Double> v = new HashMap<>();
		String[] keys = { "w", "h", "fx", "fy", "cx", "cy", "k1", "k2", "p1", "p2", "k3" };
		// Every value is exact in binary (for example 0.001953125 is 2^-9 and 1100.5 is 2200/2),
		// so a text round trip keeps it unchanged and the comparison below can use zero tolerance.
		double[] vals = { 1234, 578, 1100.5, 1101.25, 617, 289, -0.25, 0.125, 0.001953125, -0.0009765625, 0.0625 };
		for (int i = 0; i < keys.length; i++) {
			v.put(keys[i], vals[i]);
		}
		// The nanoTime suffix keeps the name unique, so a camera left over from an earlier run
		// never matches.
		String name = "Cam 'test' \"A\" & B " + System.nanoTime();
		UserCameras uc = new UserCameras(ctx);
		uc.saveCamera(name, new CalibData(ctx, v));
		try {
			CameraLibrary cl = CameraLibrary.getInstance(ctx);
			Camera cam = cl.getCameraByDisplayName(name);
			assertNotNull(cam);
			assertEquals(name, cam.getCamera());
			// a portrait clip of the calibrated size finds it
			assertEquals(cam, cl.getCamera("", new Size(578, 1234), 0));
			CalibData cd = cam.getCalibData();
			assertEquals(new Size(1234, 578), cd.calibSize);
			// Same order as keys: camera matrix (0,0), (1,1), (0,2) and (1,2) are fx, fy, cx and
			// cy, and distortion rows 0 to 4 are k1, k2, p1, p2 and k3.
			double[] back = { cd.calibSize.width, cd.calibSize.height, cd.camera.get(0, 0)[0], cd.camera.get(1, 1)[0],
					cd.camera.get(0, 2)[0], cd.camera.get(1, 2)[0], cd.distortionCoeffs.get(0, 0)[0],
					cd.distortionCoeffs.get(1, 0)[0], cd.distortionCoeffs.get(2, 0)[0], cd.distortionCoeffs.get(3, 0)[0],
					cd.distortionCoeffs.get(4, 0)[0] };
			for (int i = 0; i < keys.length; i++) {
				assertEquals(keys[i], vals[i], back[i], 0);
			}
		} finally {
			// Runs even when an assertion fails, so the shared context keeps no test camera.
			uc.deleteCameras(List.of(name));
		}
		assertNull(CameraLibrary.getInstance(ctx).getCameraByDisplayName(name));
	}
}
