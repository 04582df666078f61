package org.op.video.processor.ffmpeg.meta;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.meta.ICachedFileMetaReader;
import org.op.video.meta.ICachedFileMetaWriter;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.execute.InputFormatException;
import org.op.video.processor.ffmpeg.execute.RBufferedReader;
import org.opencv.core.Size;

/**
 * Reads format, duration and the first video and audio stream of a media file from what
 * "ffmpeg -hide_banner -i FILE" prints on its error stream. Without an output file ffmpeg ends with
 * exit code 1 and "At least one output file must be specified"; that is the normal case here.
 */
public class VideoMetaReader extends ContextOwner {

	/** "Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'test.mp4':" gives the format list. */
	private static final Pattern INPUT = Pattern.compile("^Input #0, (.*?), from '");
	/** "Duration: 00:00:02.00, start: 0.000000, bitrate: 127 kb/s"; duration and bitrate may be N/A. */
	private static final Pattern DURATION = Pattern.compile("^\\s*Duration: (N/A|(\\d+):(\\d+):(\\d+)(?:\\.(\\d+))?)");
	private static final Pattern CONTAINER_BITRATE = Pattern.compile("bitrate: (\\d+) kb/s");
	/**
	 * "Stream #0:0[0x1](und): Video: ...": the id in brackets and the language are optional; old versions
	 * write "#0.0".
	 */
	private static final Pattern STREAM = Pattern
			.compile("^\\s*Stream #\\d+[:.]\\d+(?:\\[[^\\]]*\\])?(?:\\([^)]*\\))?: (\\w+): (.*)$");
	private static final Pattern SIZE = Pattern.compile("^(\\d+)x(\\d+)");
	/** "25 fps", "29.97 tbr", "90k tbr", old "25 tb(r)"; tbn and tbc are not frame rates. */
	private static final Pattern FRAMERATE = Pattern.compile("^(\\d+(?:\\.\\d+)?)(k?) (fps|tbr|tb\\(r\\))\\b");
	private static final Pattern BITRATE = Pattern.compile("^(\\d+) kb/s");
	private static final Pattern SAMPLINGRATE = Pattern.compile("^(\\d+) Hz");
	/** "5.1", "5.1(side)", "7.1(wide)", "22.2": the numbers add up to the channels. */
	private static final Pattern LAYOUT_NUMBERED = Pattern.compile("^(\\d+(?:\\.\\d+)+)");
	private static final Pattern LAYOUT_CHANNELS = Pattern.compile("^(\\d+) channels");

	public VideoMetaReader(IContext ctx) {
		super(ctx);
	}

	/**
	 * Reads the info of a file, never throwing.
	 * 
	 * @param job the job of the file; needed for the cache, may be null
	 * @param file the media file
	 * @param cfmr if given (with a job), the ffmpeg text cached for the job is parsed instead of running ffmpeg
	 * @param cfmw if given (with a job), the ffmpeg text read from the file is cached for the job
	 * @return the info, or null if the file cannot be read as media
	 */
	public VideoInfo getInfoSilent(Job job, String file, ICachedFileMetaReader cfmr, ICachedFileMetaWriter cfmw) {
		try {
			if (job != null && cfmr != null) {
				String cached = cfmr.readMetaTxt(job);
				if (cached != null && cached.length() > 0) {
					try {
						return parse(job, cached);
					} catch (InputFormatException ex) {
						// not a cached ffmpeg text: read the file again
					}
				}
			}

			String txt = readFfMpegText(file);
			VideoInfo vi = parse(job, txt);
			if (job != null && cfmw != null) {
				cfmw.writeMetaTxt(job, txt);
			}
			return vi;
		} catch (Exception ex) {
			log("VideoMetaReader: cannot read " + file + ": " + ex.getMessage());
			return null;
		}
	}

	private void addPart(List<String> parts, StringBuilder part) {
		String p = part.toString().trim();
		if (p.length() > 0) {
			parts.add(p);
		}
		part.setLength(0);
	}

	/**
	 * @return the number of channels of a layout such as "mono", "stereo", "5.1(side)" or "6 channels", or -1
	 */
	private int getChannels(String layout) {
		String l = layout.toLowerCase();
		Matcher m = LAYOUT_CHANNELS.matcher(l);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		m = LAYOUT_NUMBERED.matcher(l);
		if (m.find()) {
			int channels = 0;
			for (String n : m.group(1).split("\\.")) {
				channels += Integer.parseInt(n);
			}
			return channels;
		}
		if (l.startsWith("mono")) {
			return 1;
		}
		if (l.startsWith("stereo") || l.startsWith("downmix")) {
			return 2;
		}
		if (l.startsWith("quad")) {
			return 4;
		}
		if (l.startsWith("hexagonal")) {
			return 6;
		}
		if (l.startsWith("octagonal")) {
			return 8;
		}
		if (l.startsWith("hexadecagonal")) {
			return 16;
		}
		return -1;
	}

	private long getDurationMs(Matcher m) {
		if (m.group(2) == null) {
			return -1; // N/A
		}
		long ms = Long.parseLong(m.group(2)) * 3600000L + Long.parseLong(m.group(3)) * 60000L
				+ Long.parseLong(m.group(4)) * 1000L;
		if (m.group(5) != null) {
			ms += Math.round(Double.parseDouble("0." + m.group(5)) * 1000d);
		}
		return ms;
	}

	/**
	 * Parses the text ffmpeg prints for its first input.
	 * 
	 * @throws InputFormatException if the text describes no input (unknown format, missing file)
	 */
	private VideoInfo parse(Job job, String txt) throws InputFormatException {
		VideoInfo vi = job != null ? new VideoInfo(job) : new VideoInfo(getContext());
		boolean inputFound = false;
		int containerBitRate = -1;
		String lastLine = "";

		for (String line : txt.split("\r\n|\r|\n")) {
			if (line.trim().length() > 0) {
				lastLine = line.trim();
			}
			Matcher m = INPUT.matcher(line);
			if (!inputFound) {
				if (m.find()) {
					inputFound = true;
					vi.setFormat(m.group(1));
				}
				continue;
			}
			if (line.startsWith("Input #") || line.startsWith("Output #")) {
				break; // only the first input counts
			}

			m = DURATION.matcher(line);
			if (m.find() && vi.getDuration() < 0) {
				vi.setDuration(getDurationMs(m));
				Matcher mb = CONTAINER_BITRATE.matcher(line);
				if (mb.find()) {
					containerBitRate = Integer.parseInt(mb.group(1));
				}
				continue;
			}

			m = STREAM.matcher(line);
			if (m.find()) {
				String type = m.group(1);
				List<String> parts = splitParts(m.group(2));
				if (type.equals("Video") && vi.getVideo() == null && !line.contains("(attached pic)")) {
					vi.setVideo(parseVideo(parts));
				} else if (type.equals("Audio") && vi.getAudio() == null) {
					vi.setAudio(parseAudio(parts));
				}
			}
		}

		if (!inputFound) {
			throw new InputFormatException(lastLine);
		}
		// a still picture (image2 reads one) has no playing time, whatever frame time ffmpeg states
		if ("image2".equals(vi.getFormat())) {
			vi.setDuration(0);
		}
		// Streams of some containers (e.g. WebM) state no bitrate: the file's bitrate is shown instead
		if (vi.getVideo() != null && vi.getVideo().getBitRate() < 0 && containerBitRate >= 0) {
			vi.getVideo().setBitRate(containerBitRate);
		}
		return vi;
	}

	private AudioStreamInfo parseAudio(List<String> parts) {
		AudioStreamInfo asi = new AudioStreamInfo(getContext());
		if (parts.size() > 0) {
			asi.setDecoder(parts.get(0));
		}
		for (int i = 1; i < parts.size(); i++) {
			String p = parts.get(i);
			Matcher m = SAMPLINGRATE.matcher(p);
			if (m.find()) {
				asi.setSamplingRate(Integer.parseInt(m.group(1)));
				// the channel layout follows the sampling rate
				if (i + 1 < parts.size()) {
					int ch = getChannels(parts.get(i + 1));
					if (ch > 0) {
						asi.setChannels(ch);
					}
				}
				continue;
			}
			m = BITRATE.matcher(p);
			if (m.find()) {
				asi.setBitRate(Integer.parseInt(m.group(1)));
			}
		}
		return asi;
	}

	private VideoStreamInfo parseVideo(List<String> parts) {
		VideoStreamInfo vsi = new VideoStreamInfo();
		if (parts.size() > 0) {
			vsi.setDecoder(parts.get(0));
		}
		// the first part is the decoder, whose codec tag (e.g. 0x31637661) must not be taken for a size
		for (int i = 1; i < parts.size(); i++) {
			String p = parts.get(i);
			Matcher m = SIZE.matcher(p);
			if (m.find()) {
				if (vsi.getSize() == null) {
					vsi.setSize(new Size(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
				}
				continue;
			}
			m = FRAMERATE.matcher(p);
			if (m.find()) {
				double rate = Double.parseDouble(m.group(1));
				if (m.group(2).length() > 0) {
					rate *= 1000d;
				}
				if (rate > 0) {
					vsi.setFrameRate(rate);
				}
				continue;
			}
			m = BITRATE.matcher(p);
			if (m.find()) {
				vsi.setBitRate(Integer.parseInt(m.group(1)));
			}
		}
		return vsi;
	}

	/**
	 * Runs ffmpeg on the file and returns all it wrote to its error stream.
	 */
	private String readFfMpegText(String file) throws IOException {
		FfMpegExecutor ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument(file);
		RBufferedReader reader = null;
		try {
			ffmpeg.execute(false, "META");
			reader = new RBufferedReader(new InputStreamReader(ffmpeg.getErrorStream(), StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			return sb.toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			ffmpeg.destroy(false);
		}
	}

	/**
	 * Splits a stream description at the commas that are not inside brackets, so that
	 * "yuv420p(tv, progressive)" stays one part.
	 */
	private List<String> splitParts(String desc) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		int depth = 0;
		for (char c : desc.toCharArray()) {
			if (c == '(' || c == '[') {
				depth++;
			} else if ((c == ')' || c == ']') && depth > 0) {
				depth--;
			} else if (c == ',' && depth == 0) {
				addPart(parts, part);
				continue;
			}
			part.append(c);
		}
		addPart(parts, part);
		return parts;
	}
}
