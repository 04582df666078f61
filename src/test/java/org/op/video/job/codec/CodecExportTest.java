package org.op.video.job.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import np.app.fixflick.TestApp;

import org.junit.Test;
import org.op.tools.app.IContext;
import org.op.video.ExportMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;

/** Job 21: every video format OutputCodec.getCodec offers on Linux, exported by JobProcessor through ffmpeg. */
public class CodecExportTest {

	@Test
	public void everyVideoCodecWritesItsFormat() throws Exception {
		IContext ctx = TestApp.app().getContext();
		File dir = ExportMedia.dir("codecs");
		File in = ExportMedia.video(dir, "clip.mp4", "aac");
		Job job = JobFactory.getInstance(ctx).getJob(in.getAbsolutePath());

		// display name, format ffmpeg reports, video decoder
		String[][] codecs = { { OutputCodec.OUT_FORMAT_MP4_H264, "mp4", "h264" },
				{ OutputCodec.OUT_FORMAT_MP4_H264_ANIMATION, "mp4", "h264" },
				{ OutputCodec.OUT_FORMAT_MOV_MJPEG, "mov", "mjpeg" }, { OutputCodec.OUT_FORMAT_AVI, "avi", "rawvideo" },
				{ OutputCodec.OUT_FORMAT_WMV, "asf", "msmpeg4v3" }, { OutputCodec.OUT_FORMAT_WEBM, "webm", "vp8" },
				{ OutputCodec.OUT_FORMAT_WEBM_VP9, "webm", "vp9" }, { OutputCodec.OUT_FORMAT_WEBM_ALPHA, "webm", "vp8" },
				{ OutputCodec.OUT_FORMAT_OGG, "ogg", "theora" }, { OutputCodec.OUT_FORMAT_GIF, "gif", "gif" },
				{ OutputCodec.OUT_FORMAT_APNG, "apng", "apng" }, { OutputCodec.OUT_FORMAT_WEBP, "webp", "webp" } };
		for (String[] c : codecs) {
			File out = new File(dir, c[0].replaceAll("\\W", ""));
			out.mkdir();
			job.getOutputSettings().setOutCodec(OutputCodec.getCodec(c[0]));
			// VP9 at the highest quality is lossless, where libvpx-vp9 refuses a -bufsize
			if (c[0].equals(OutputCodec.OUT_FORMAT_WEBM_VP9))
				job.getOutputSettings().setQuality(100);
			assertTrue(c[0], new JobProcessor(ctx, out.getAbsolutePath()).process(job, true));

			File f = new File(job.getOutputSettings().getWrittenOutputFile());
			assertEquals(c[0], out, f.getParentFile());
			VideoInfo vi = ExportMedia.info(ctx, f);
			assertTrue(c[0] + ": " + vi, vi.getFormat().contains(c[1]));
			assertEquals(c[0], c[2], vi.getVideo().getDecoderFormat());
			if (c[0].equals(OutputCodec.OUT_FORMAT_GIF))
				// looping is off by default, so the GIF plays once and carries no loop block
				assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("NETSCAPE2.0"));
			if (c[0].equals(OutputCodec.OUT_FORMAT_WEBP)) {
				// ffmpeg can't decode animated WebP: count its animation frames instead
				assertEquals(25, new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").split("ANMF", -1).length - 1);
				continue;
			}
			assertEquals(c[0], "160x120", (int) vi.getVideo().getSize().width + "x" + (int) vi.getVideo().getSize().height);
			assertEquals(c[0], 25, ExportMedia.decodedFrames(f), 1);
			// APNG reports no duration
			assertTrue(c[0] + ": " + vi.getDuration(), vi.getDuration() < 0 || Math.abs(vi.getDuration() - 1000) <= 100);
		}

		// JPG and PNG sequences: one 160x120 file per frame
		for (String seq : new String[] { "JPGs", "PNGs" }) {
			File out = new File(dir, seq);
			out.mkdir();
			job.getOutputSettings().setOutCodec(OutputCodec.getCodec(seq));
			assertTrue(seq, new JobProcessor(ctx, out.getAbsolutePath()).process(job, true));
			File[] frames = out.listFiles();
			assertEquals(seq, 25, frames.length);
			assertEquals(seq, 160, ExportMedia.frame(frames[0]).getWidth());
		}
	}
}
