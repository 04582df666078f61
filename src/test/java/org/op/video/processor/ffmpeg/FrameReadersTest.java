package org.op.video.processor.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import np.app.fixflick.TestApp;

import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.op.tools.app.IContext;
import org.op.video.ExportMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.jcv.FFmpegFrameGrabberLqd;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.opencv.core.Mat;

/** The frame readers on Linux: OpenCV's can't open video, so reads fall back to the ffmpeg pipe; JavaCV's grabber reads too. */
public class FrameReadersTest {

	@Test
	public void ffmpegPipeAndJavaCvReadEveryFrame() throws Exception {
		IContext ctx = TestApp.app().getContext();
		File v = ExportMedia.video(ExportMedia.dir("readers"), "v.mp4", "aac");
		Job job = JobFactory.getInstance(ctx).getJob(v.getAbsolutePath());

		// tries OpenCV first, then the ffmpeg pipe
		Mat first = new VideoFrameReader(job).getFirstFrame();
		assertNotNull(first);
		assertEquals(160, first.width());
		assertEquals(120, first.height());

		FFmpegFrameGrabberLqd g = new FFmpegFrameGrabberLqd(ctx, v.getAbsolutePath());
		g.start();
		int n = 0;
		for (Frame f; (f = g.grabImage()) != null; n++)
			assertEquals("160x120", f.imageWidth + "x" + f.imageHeight);
		g.dispose();
		assertEquals(25, n);
	}
}
