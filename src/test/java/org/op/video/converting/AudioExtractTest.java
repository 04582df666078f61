/*
 * Runs audio extractors on two jobs, one built from a clip with AAC audio and one from a MOV clip
 * with 16-bit PCM audio. Each extractor writes to a file named after its own extension. The
 * written file is then probed with ExportMedia.info to check its container, its audio decoder and
 * channel count, that it has no video stream, and that it lasts about one second.
 */
package org.op.video.converting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import np.app.fixflick.TestApp;

import org.junit.Test;
import org.op.tools.app.IContext;
import org.op.video.ExportMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.meta.VideoInfo;

/** Job 23: the audio track exported as MP3 and as the original stream (the extractors AudioExport runs). */
public class AudioExtractTest {

	@Test
	public void extractsMp3AndTheOriginalStream() throws Exception {
		IContext ctx = TestApp.app().getContext();
		File dir = ExportMedia.dir("audio");
		Job aac = JobFactory.getInstance(ctx).getJob(ExportMedia.video(dir, "aac.mp4", "aac").getAbsolutePath());
		Job pcm = JobFactory.getInstance(ctx).getJob(ExportMedia.video(dir, "pcm.mov", "pcm_s16le").getAbsolutePath());

		// format, audio decoder, channels
		check(ctx, new VideoAudioExtractorMp3(aac), "mp3", "mp3", 2);
		check(ctx, new VideoAudioExtractorOriginal(aac), "aac", "aac", 1);
		// PCM is copied into a WAV file
		check(ctx, new VideoAudioExtractorOriginal(pcm), "wav", "pcms16le", 1);
	}

	private static void check(IContext ctx, VideoAudioExtractor vae, String format, String decoder, int channels) throws Exception {
		File f = new File(ExportMedia.dir("audioout"), "track." + vae.getExtension());
		// The target file is handed to the extractor, which writes the audio track into it.
		vae.extractAudio(f);
		VideoInfo vi = ExportMedia.info(ctx, f);
		assertEquals(format, vi.getFormat());
		assertNull(vi.getVideo());
		assertEquals(decoder, vi.getAudio().getDecoderFormat());
		assertEquals(channels, vi.getAudio().getChannels());
		// The duration is in milliseconds, so any length from 900 to 1100 passes.
		assertEquals(1000, vi.getDuration(), 100);
	}
}
