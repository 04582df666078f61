package org.op.video.converting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import np.app.fixflick.TestApp;

import org.junit.Test;
import org.op.tools.app.IContext;
import org.op.video.ExportMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.codec.OutputCodec;
import org.op.video.processor.ffmpeg.execute.FfBaseExecutor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Size;

/**
 * Job 20, fully external path: VideoMerger, which VideoProcessor runs instead of the frame pipeline
 * when the app allows it and nothing needs painting, has ffmpeg cut, join and encode on its own.
 */
public class VideoMergerTest {

	@Test
	public void exportsWithFfmpegAloneAndOverwritesOnlyWhenAsked() throws Exception {
		IContext ctx = TestApp.app().getContext();
		File dir = ExportMedia.dir("merger");
		Job job = JobFactory.getInstance(ctx).getJob(ExportMedia.video(dir, "v.mp4", "aac").getAbsolutePath());
		File out = ExportMedia.dir("mergerout");
		job.getOutputSettings().setOutCodec(OutputCodec.getCodec(OutputCodec.OUT_FORMAT_MP4_H264));
		job.getOutputSettings().setOutputFolder(out.getAbsolutePath());

		for (boolean overwrite : new boolean[] { false, true, false })
			new VideoMerger(ctx, job, new Size(160, 120), overwrite).process();

		// the second run overwrote v.mp4, the third did not
		String[] files = out.list();
		Arrays.sort(files);
		assertEquals("[v 1.mp4, v.mp4]", Arrays.toString(files));
		VideoInfo vi = ExportMedia.info(ctx, new File(out, "v.mp4"));
		assertTrue(vi.getFormat().contains("mp4"));
		assertEquals("h264", vi.getVideo().getDecoderFormat());
		assertEquals(160, (int) vi.getVideo().getSize().width);
		assertEquals(120, (int) vi.getVideo().getSize().height);
		assertEquals("aac", vi.getAudio().getDecoderFormat());
		assertEquals(1000, vi.getDuration(), 100);
	}

	/** An ffmpeg that cannot be started ends the export with an exception instead of a hang. */
	@Test(timeout = 60000)
	public void ffmpegThatCannotStartIsReported() throws Exception {
		IContext ctx = TestApp.app().getContext();
		File dir = ExportMedia.dir("mergerfail");
		Job job = JobFactory.getInstance(ctx).getJob(ExportMedia.video(dir, "v.mp4", "aac").getAbsolutePath());
		job.getOutputSettings().setOutCodec(OutputCodec.getCodec(OutputCodec.OUT_FORMAT_MP4_H264));
		job.getOutputSettings().setOutputFolder(ExportMedia.dir("mergerfailout").getAbsolutePath());
		VideoMerger vm = new VideoMerger(ctx, job, new Size(160, 120), true);
		String ffmpegDir = FfBaseExecutor.EXPLICIT_FALLBACK_PATH;
		try {
			FfBaseExecutor.EXPLICIT_FALLBACK_PATH = dir.getAbsolutePath() + "/missing/";
			assertThrows(Exception.class, vm::process);
		} finally {
			FfBaseExecutor.EXPLICIT_FALLBACK_PATH = ffmpegDir;
		}
	}
}
