/*
 * Loads OpenCV's native library by its standard name and builds a 3x4 three-channel Mat, which
 * succeeds only if java.library.path leads to the library.
 */
package org.op.opencv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** The build hands OpenCV's native library to the JVM through java.library.path. */
public class OpenCvNativeTest {

	@Test
	public void loadsNativeLibrary() {
		// Skipped on any other architecture.
		assumeTrue("no OpenCV 3.4 build for this architecture", "amd64".equals(System.getProperty("os.arch")));
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		Mat m = new Mat(3, 4, CvType.CV_8UC3);
		assertEquals(4, m.cols());
	}
}
