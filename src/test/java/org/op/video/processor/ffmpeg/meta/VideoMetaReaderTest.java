/*
 * Generates H.264 test clips with the ffmpeg command line into a folder shared by the class, then
 * checks what VideoMetaReader.getInfoSilent and MediaFileAnalysis.getDuration report for them.
 * FfBaseExecutor.EXPLICIT_FALLBACK_PATH is filled in once, before any test runs. One test reads a
 * clip with stereo AAC audio. The other reads a video-only clip and a path with no file, where
 * getInfoSilent returns null and the duration is 0.
 */
package org.op.video.processor.ffmpeg.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.video.processor.ffmpeg.execute.FfBaseExecutor;

/** Reading a clip's facts when it is imported, from what ffmpeg prints. */
public class VideoMetaReaderTest {

	/**
	 * As a class rule, one folder serves both tests and is deleted after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private final IContext ctx = ContextFactory.getRoot();

	@BeforeClass
	public static void ffmpegFolder() {
		// as the face's initFromContext sets it on Linux
		if (FfBaseExecutor.EXPLICIT_FALLBACK_PATH == null) {
			FfBaseExecutor.EXPLICIT_FALLBACK_PATH = "/usr/bin/";
		}
	}

	private static File clip(String name, String... audio) throws Exception {
		File f = new File(tmp.getRoot(), name);
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=2:size=320x240:rate=25"));
		// The extra arguments go after the video input and before the output options, so they can
		// add a second lavfi input and its encoding. With none, the clip has no audio stream.
		cmd.addAll(List.of(audio));
		cmd.addAll(List.of("-c:v", "libx264", "-pix_fmt", "yuv420p", f.getAbsolutePath()));
		// inheritIO shows ffmpeg's errors in the test log. A nonzero exit fails the test here
		// rather than later inside the reader.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f;
	}

	@Test
	public void readsVideoAndAudioStreams() throws Exception {
		// -shortest ends the file at the shorter stream. Both sources last 2 seconds, so the
		// duration should be near 2000 ms.
		File f = clip("av.mp4", "-f", "lavfi", "-i", "sine=duration=2:sample_rate=44100", "-ac", "2", "-c:a", "aac", "-shortest");
		VideoInfo vi = new VideoMetaReader(ctx).getInfoSilent(null, f.getAbsolutePath(), null, null);
		assertNotNull(vi);
		assertTrue(vi.getFormat(), vi.getFormat().contains("mp4"));
		assertTrue("duration " + vi.getDuration(), Math.abs(vi.getDuration() - 2000) <= 100);
		assertEquals(320, vi.getVideo().getSize().width, 0);
		assertEquals(240, vi.getVideo().getSize().height, 0);
		assertEquals(25, vi.getVideo().getFrameRate(), 0.01);
		assertTrue(vi.getVideo().getDecoder(), vi.getVideo().getDecoder().startsWith("h264"));
		assertTrue(vi.getVideo().getBitRate() > 0);
		assertNotNull(vi.getAudio());
		assertTrue(vi.getAudio().getDecoder(), vi.getAudio().getDecoder().startsWith("aac"));
		assertEquals(44100, vi.getAudio().getSamplingRate());
		assertEquals(2, vi.getAudio().getChannels());
	}

	@Test
	public void videoWithoutAudioAndMissingFile() throws Exception {
		File f = clip("v.mp4");
		VideoInfo vi = new VideoMetaReader(ctx).getInfoSilent(null, f.getAbsolutePath(), null, null);
		assertNotNull(vi);
		assertEquals(320, vi.getVideo().getSize().width, 0);
		assertNull(vi.getAudio());
		// Both readers must report the same duration for the same file.
		assertEquals(vi.getDuration(), new MediaFileAnalysis().getDuration(ctx, f.getAbsolutePath()));

		String missing = new File(tmp.getRoot(), "missing.mp4").getAbsolutePath();
		assertNull(new VideoMetaReader(ctx).getInfoSilent(null, missing, null, null));
		assertEquals("MediaFileAnalysis falls back to 0", 0, new MediaFileAnalysis().getDuration(ctx, missing));
	}
}
