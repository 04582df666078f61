package org.op.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.op.tools.app.IContext;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;

/**
 * Media for the export tests, made with ffmpeg at test time (1 s, 160x120, 25 fps), and probes of
 * what the program wrote.
 */
public class ExportMedia {

	public static final String FFMPEG = "/usr/bin/ffmpeg";

	/** A fresh temporary folder, deleted when the JVM ends. */
	public static File dir(String prefix) throws Exception {
		File d = Files.createTempDirectory(prefix).toFile();
		d.deleteOnExit();
		return d;
	}

	/** A 1 s test picture with a sine tone; audioCodec e.g. "aac" or "pcm_s16le". */
	public static File video(File dir, String name, String audioCodec) throws Exception {
		File f = new File(dir, name);
		run(FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=25", "-f", "lavfi",
				"-i", "sine=duration=1", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", audioCodec,
				f.getAbsolutePath());
		return f;
	}

	/** One frame of the test picture as a photo; the extension picks the format. */
	public static File photo(File dir, String name) throws Exception {
		File f = new File(dir, name);
		run(FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", f.getAbsolutePath());
		return f;
	}

	/** What the program's own meta reader finds in a file. */
	public static VideoInfo info(IContext ctx, File f) {
		return new VideoMetaReader(ctx).getInfoSilent(null, f.getAbsolutePath(), null, null);
	}

	/** Frames ffmpeg decodes from the whole file (-1 if it can't decode it). */
	public static int decodedFrames(File f) throws Exception {
		String err = run(FFMPEG, "-i", f.getAbsolutePath(), "-map", "0:v:0", "-f", "null", "-");
		Matcher m = Pattern.compile("frame=\\s*(\\d+)").matcher(err);
		int n = -1;
		while (m.find())
			n = Integer.parseInt(m.group(1));
		return n;
	}

	/** The frame at 0.5 s (or the only one of a photo), decoded by ffmpeg. */
	public static BufferedImage frame(File f) throws Exception {
		File png = File.createTempFile("frame", ".png");
		png.deleteOnExit();
		List<String> cmd = new ArrayList<>(Arrays.asList(FFMPEG, "-v", "error", "-y"));
		if (decodedFrames(f) > 1)
			cmd.addAll(Arrays.asList("-ss", "0.5"));
		cmd.addAll(Arrays.asList("-i", f.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath()));
		run(cmd.toArray(new String[0]));
		return ImageIO.read(png);
	}

	/**
	 * Mean difference per channel (0..255) between the middles of the same frame before and after
	 * export; the demo watermark sits there. Compression alone gives about 1.
	 */
	public static double middleDiff(File in, File out) throws Exception {
		BufferedImage a = frame(in), b = frame(out);
		int w = a.getWidth(), h = a.getHeight();
		long sum = 0, n = 0;
		for (int y = h * 2 / 5; y < h * 3 / 5; y++)
			for (int x = w / 4; x < w * 3 / 4; x++)
				for (int s = 0; s < 24; s += 8, n++)
					sum += Math.abs(((a.getRGB(x, y) >> s) & 255) - ((b.getRGB(x, y) >> s) & 255));
		return (double) sum / n;
	}

	/** Runs a command and returns its merged output. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
