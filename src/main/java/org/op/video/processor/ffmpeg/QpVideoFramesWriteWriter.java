/*
 * Streams encoded frame bytes from an ordered queue into ffmpeg child processes, one for each
 * output codec, through each process's stdin pipe. begin() first builds and starts every command
 * line in a fixed order: audio source inputs, silent and music inputs, the piped video input, the
 * audio filter graph, codec options, maps, rate, duration and output file. process() then writes
 * each frame to all pipes. It counts frames per cut section and in total, so missing frames are
 * padded by repeating the last written buffer and surplus frames are dropped. finishProcessing
 * pads the total, closes the pipes and ends the processes.
 */
package org.op.video.processor.ffmpeg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.converting.VideoAudioExtractorOriginal;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobProcessException;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.IFrameEncoder;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Writes frames to temporary video file using ffmpeg external
 * process and bytearray input pipe
 */
public class QpVideoFramesWriteWriter extends CvQueueProcessor {
	/**
	 * Per-frame write budget; writeToStream multiplies it by the number of repeats, so 3 repeats
	 * get 540000 ms. After the first timeout, process() switches to the shorter budget below.
	 */
	private static final int WRITE_TO_STREAM_TIMEOUT_MS = 180000;
	private static final int WRITE_TO_STREAM_TIMEOUT_AFTER_FIRST_FAIL_MS = 5000;
	/**
	 * Error budget for process(). Each ordinary write exception costs 1 and each timeout costs 50,
	 * so a first timeout leaves 25 and is tolerated, while a second one drops it to -25 and the
	 * exception is returned.
	 */
	private static final int TOLERANCE_WRITEFAILS = 75;

	/**
	 * Holds one ffmpeg process, the stdin stream that feeds it, the codec that shapes its
	 * arguments, and the target path chosen in initOutPipes.
	 */
	public class OutPipe {
		public final org.op.video.processor.ffmpeg.execute.FfMpegExecutor ffmpeg;
		/**
		 * Stays null until initFfMpeg has started the process successfully.
		 */
		public BufferedOutputStream outStream;
		public final OutputCodecVideo outCodec;
		public String outFile = "";

		public OutPipe(FfMpegExecutor ffmpeg, OutputCodecVideo outCodec) {
			super();
			this.ffmpeg = ffmpeg;
			this.outCodec = outCodec;
		}

		public String getOutFile() {
			return outFile;
		}

		public void setOutFile(String outFile) {
			this.outFile = outFile;
		}

	}

	private static final String COMPUTINGTIME = JavaApplication.getLabel("ctwrite");
	public static final int THRESHOLD_FILL = 1;
	/**
	 * One pipe per output codec, in the order of the output settings. Index 0 decides the piped
	 * input format, and only the last index advances the frame counters.
	 */
	protected final List<OutPipe> outPipes = new ArrayList<QpVideoFramesWriteWriter.OutPipe>();

	final VideoInfo videoInfo;
	/**
	 * Decremented in process(); it is never reset, so failures add up over the whole export.
	 */
	private int exceptionTolerance = TOLERANCE_WRITEFAILS;
	public final ArrayList<Delegs.ObjectObserver> observersPerformance = new ArrayList<>();
	private int timeoutTolerate = WRITE_TO_STREAM_TIMEOUT_MS;
	/**
	 * Once a write has timed out, cancel() keeps the partly written output files instead of
	 * deleting them.
	 */
	private boolean isFrameWriteTimeoutException = false;
	/** Set when a pipe's ffmpeg could not be started; process() reports it with the first frame. */
	private volatile Exception startException = null;

	/**
	 * Both counters are changed inside the Runnable run by executeTimeout and read by process(),
	 * finishProcessing and triggerProgress, hence volatile.
	 */
	protected volatile int framesCntTotal = 0;
	protected volatile int framesCntSection = 0;
	/** -1 = nothing expected */
	private int expectedFramesTotal = -1;
	/**
	 * Extra frames added to the ffmpeg duration. Because initFfMpeg reads it, it has to be set
	 * before begin().
	 */
	private int expectedFramesOffset = 0;
	/**
	 * Compared by identity in handleCutSectionChange to detect a section boundary.
	 */
	private CutSection currentSection = null;
	/** -1 = nothing expected */
	private int expectedFramesSection = -1;

	final protected Job j;

	/**
	 * Applied to every audio branch so that concat and amerge receive the same sample format, rate
	 * and channel layout.
	 */
	private final String DEFAULT_AUDIO_FORMAT = "aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo";
	/**
	 * Last buffer actually written; the padding paths repeat it.
	 */
	byte[] lastWrittenByteBuf = null;
	final Size frameSize;

	/**
	 * Only chooses output paths here; the ffmpeg processes are built and started later in begin().
	 */
	public QpVideoFramesWriteWriter(OrderedQueue inQ, Job j, Size knownFrameSize, boolean overwriteIfExists) {
		super(j.getContext(), inQ);
		this.j = j;

		initOutPipes(j, overwriteIfExists);
		videoInfo = j.getVideoInfo();

		frameSize = knownFrameSize;

	}

	/**
	 * Adds the audio codec options and the audio map. If all present audio is undecodable, a
	 * single input is stream-copied and several inputs get no audio options at all. Otherwise the
	 * codec supplies its own audio parameters. The map is [a] from the filter graph when
	 * concatenating, 0:a:0 for one input, or [a] when there are no inputs or several inputs with
	 * audio or music.
	 */
	private void appendAudioCodec(OutPipe op, OutputSettings ops, List<CutSection> inputFiles, Job j,
			boolean isAudioConcat) {
		// append audio
		if (!ops.isRemoveAudio() && op.outCodec.isAudioSupported()) {
			boolean anyNonDecodable = hasAnyNonDecodableAudio(inputFiles);
			boolean anyDecodable = hasAnyDecodableAudio(inputFiles);
			if (anyNonDecodable && !anyDecodable) {
				if (inputFiles.size() == 1) {
					// input file only - copy - no special action needed.
				} else {
					// Several undecodable inputs cannot be copied into one stream, so no audio map
					// is added. With only the video -map present, ffmpeg writes no audio.
					return;
				}
				// copy mode - nothing more...
				op.ffmpeg.addArgument("-c:a");
				op.ffmpeg.addArgument("copy");
			} else {
				op.outCodec.putAudioParams(op.ffmpeg, j);
			}

			if (isAudioConcat) {
				op.ffmpeg.addArgument("-map");
				op.ffmpeg.addArgument("[a]");
			} else if (inputFiles.size() == 1) {
				boolean isAudio = false;

				// Starts from the job or section speed resolved by getOutSpeed; an enabled speed
				// part on the section's own job parts overrides it.
				double outSpeed = getOutSpeed(j, inputFiles);

				// with audio - include
				if (j.getVideoInfo() != null) {
					isAudio = j.getVideoInfo().getAudio() != null;
				}
				CutSection cs0 = inputFiles.get(0);
				if (cs0 != null) {
					VideoInfo plsVinf = inputFiles.get(0).getJob().getVideoInfo();
					// The first section's own job decides whether audio exists, replacing the
					// job-level check above.
					isAudio = plsVinf != null && plsVinf.getAudio() != null;

					JobPartSpeed jps = inputFiles.get(0).getJobParts().getSpeed();
					if (jps.isEnabled()) {
						outSpeed = jps.getSpeed();
					}
				}

				if (isAudio) {
					// filter?
					if (!anyNonDecodable) {
						op.ffmpeg.addArgument("-filter:a");
						String append = getATempo(outSpeed);
						op.ffmpeg.addArgument(append);
					}
					op.ffmpeg.addArgument("-map");
					// Input 0 is the single file or section that appendInputAudioStreams added
					// first.
					op.ffmpeg.addArgument("0:a:0");
				}
			} else if (inputFiles.size() == 0) {
				// only enableMusic is possible
				if (j.getVideoInfo() != null && j.getVideoInfo().getAudio() != null) {
					op.ffmpeg.addArgument("-map");
					op.ffmpeg.addArgument("[a]");
				}
			} else {
				boolean anyInARuption = hasAnyInputAudio(inputFiles);
				boolean OUTMusci = hasOutputMusic(j);
				if (anyInARuption || OUTMusci) {
					op.ffmpeg.addArgument("-map");
					op.ffmpeg.addArgument("[a]");
				}
			}
		}
	}

	/**
	 * Builds a -filter_complex with one audio segment per enabled cut section, in list order,
	 * concatenated and labelled [a], optionally merged with looped music. Input indexes must match
	 * the order in which initFfMpeg added inputs: real audio inputs 0..n-1, then anullsrc inputs,
	 * then music copies. Returns true only when the graph was added.
	 */
	private boolean appendAudioConcatenation(OutPipe op, Job j, List<CutSection> inputStreams,
			List<CutSection> allCutSections) {
		// check audio undecodables
		boolean anyNonDecodable = hasAnyNonDecodableAudio(inputStreams);
		boolean decodableAny = hasAnyDecodableAudio(inputStreams);
		if (anyNonDecodable && !decodableAny) {
			// no concat
			return false;
		}
		// Counts anullsrc inputs used so far. It follows the same condition as
		// getNumberOfNeededNullAudio, so index n+usedNullSrc always hits the next silent input.
		int usedNullSrc = 0;
		// print audio concatenation
		if (allCutSections.size() > 0 && !j.getOutputSettings().isRemoveAudio() && op.outCodec.isAudioSupported()) {
			boolean anyAudio = hasAnyInputAudio(inputStreams);
			boolean OUTMusic = hasOutputMusic(j);

			if (anyAudio || OUTMusic) {
				op.ffmpeg.addArgument("-filter_complex");
				String audiostreams1 = "";
				String audiostreams2 = "";
				int inStreamCnt = 0;
				int csCnt = 0;
				int disabledCnt = 0;

				for (CutSection cs : allCutSections) {
					// append cutparts
					if (!cs.isEnabled()) {
						disabledCnt++;
						continue;
					}
					// Real audio: format, section volume, then a tempo chain. At speed 3, input 1
					// with label index 1 yields "[1:a]... [avol1]; [avol1] atempo=2.0, atempo=1.5
					// [a1]; ".
					if (inputStreams.contains(cs) && isExportAudio(cs) && isDecodableAudio(cs)) {
						double outSpeed = 1.;
						// file speed change
						if (cs.getMergedJobParts().getSpeed().isEnabled()) {
							double spd = cs.getMergedJobParts().getSpeed().getSpeed();
							outSpeed = spd;
						}
						String volumeAdjust = "volume="
								+ new StringTools(getContext())
										.toString(cs.getJob().getOutputSettings().getAudioVolume(), 2);

						// inStreamCnt+csCnt equals the number of enabled sections already seen, so
						// the labels a0, a1, ... are consecutive across both branches.
						audiostreams1 = audiostreams1 + "[" + inStreamCnt + ":a]" + DEFAULT_AUDIO_FORMAT + ", "
								+ volumeAdjust + " [avol" + (inStreamCnt + csCnt) + "]; ";
						// put speed filter
						String append = getATempo(outSpeed);
						audiostreams1 = audiostreams1 + "[avol" + (inStreamCnt + csCnt) + "] " + append + " [a"
								+ (inStreamCnt + csCnt) + "]; ";
					} else {
						// No usable audio: a silent input trimmed to the section length in
						// seconds, for example 2500 ms becomes a duration of 2.5.
						audiostreams1 = audiostreams1 + "[" + (inputStreams.size() + usedNullSrc) + ":a] atrim=duration="
								+ new StringTools(getContext()).toString(cs.getDurationMs(true) / 1000., 3) + " [a"
								+ (inStreamCnt + csCnt) + "]; ";
						usedNullSrc++;
					}
					audiostreams2 = audiostreams2 + "[a" + (inStreamCnt + csCnt) + "] ";

					if (inputStreams.contains(cs)) {
						inStreamCnt++;
					} else {
						csCnt++;
					}
				}

				// n is the number of enabled sections, which matches the number of [aK] labels
				// collected in audiostreams2.
				String audio = audiostreams1 + audiostreams2 + " concat=n=" + (allCutSections.size() - disabledCnt)
						+ ":v=0:a=1 ";
				if (j.getOutputSettings().isMusicStreamFileReadable()) {
					// add audio stream musics
					String musicStream = j.getOutputSettings().getMusicStream();
					audio = audio + "[aaudio];";
					// need to chop to video length (music input)
					int musicLoop = 1;
					try {
						musicLoop = getMusicStreamLoopCount(j, musicStream);
					} catch (Exception ex) {
						// error reading duration -> loop only once
					}
					for (int i = 0; i < musicLoop; i++) {
						// Music copies are numbered after all anullsrc inputs.
						audio = audio + "[" + (inputStreams.size() + usedNullSrc + i) + ":a]";
					}
					audio = audio + " concat=n=" + musicLoop + ":v=0:a=1 [amusicloop];";

					// Cuts the looped music to the output duration.
					audio = audio + "[amusicloop] atrim=duration="
							+ new StringTools(getContext()).toString(j.getDurationMs(true, true) / 1000., 3)
							+ " [amusic]; ";

					// merge audio
					audio = audio + "[aaudio]" + DEFAULT_AUDIO_FORMAT + ",volume=1.0[aaudiofmt];";
					audio = audio + "[amusic]" + DEFAULT_AUDIO_FORMAT + ",volume=0.75[amusicfmt];";

					// amerge of two stereo streams gives four channels; pan sums channels 0 and 2
					// into left and 1 and 3 into right.
					audio = audio + "[aaudiofmt][amusicfmt]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[a]";

				} else {
					audio = audio + "[a]";
				}

				op.ffmpeg.addArgument(audio);
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one lavfi anullsrc input for each enabled section without usable audio, then the music
	 * file repeated as often as needed. Returns how many inputs were added, which initFfMpeg needs
	 * to find the piped video's input index.
	 */
	private int appendAudioNullAndMusic(OutPipe op, Job j, List<CutSection> inputStreams,
			List<CutSection> allCutSections) {

		int audioStreams = 0;
		for (int i = 0; i < getNumberOfNeededNullAudio(inputStreams, allCutSections); i++) {
			// add null audio stream
			op.ffmpeg.addArgument("-f");
			op.ffmpeg.addArgument("lavfi");
			op.ffmpeg.addArgument("-i");
			op.ffmpeg.addArgument("anullsrc");
			audioStreams++;
		}
		try {

			if (j.getOutputSettings().isMusicStreamFileReadable()) {
				String musicStream = j.getOutputSettings().getMusicStream();
				// must always be done, always loop; as in the filter, an unreadable duration loops once
				int loop = 1;
				try {
					loop = getMusicStreamLoopCount(j, musicStream);
				} catch (Exception e) {}
				for (int i = 0; i < loop; i++) {
					audioStreams++;
					op.ffmpeg.addArgument("-i");
					op.ffmpeg.addArgument(musicStream);
				}
			}

		} catch (Exception ex) {
			// do not add music streams
		}
		return audioStreams;
	}

	/**
	 * Adds one audio source input per enabled non-image section, seeking with -ss/-t before -i so
	 * that only the section's time range is read. With no cut sections on a non-image input, the
	 * whole input file is added and represented by a null entry. The returned list's size is the
	 * number of these inputs.
	 */
	private List<CutSection> appendInputAudioStreams(OutPipe op, Job j) {

		List<CutSection> inputStreams = new ArrayList<CutSection>();
		if (j.getCutSections().size() == 0 && !j.getInputFile().isImage()) {
			op.ffmpeg.addArgument("-i");
			op.ffmpeg.addArgument(j.getInputFile().getReadFileName());
			// The null stands for the whole input file; the has*Audio helpers map it to this job's
			// VideoInfo.
			inputStreams.add(null);
		} else {
			for (CutSection cs : j.getCutSections().getList()) {
				Job csJob = cs.getJob();

				if (cs.isEnabled()) {
					if (!csJob.getInputFile().isImage()) {
						op.ffmpeg.addArgument("-ss");
						String ss = new StringTools(getContext()).getMsToTimeString(cs.getStartMs());
						op.ffmpeg.addArgument(ss);
						op.ffmpeg.addArgument("-t");
						String t = new StringTools(getContext()).getMsToTimeString(cs.getDurationMs(false));
						op.ffmpeg.addArgument(t);
						op.ffmpeg.addArgument("-i");

						// May extract the audio to a temporary file first, see getAudioStreamFile.
						String audiostreamfile = getAudioStreamFile(csJob);
						op.ffmpeg.addArgument(audiostreamfile);
						inputStreams.add(cs);
					}
				}
			}
		}
		return inputStreams;
	}

	/**
	 * The output path has to be the last argument, after the codec's metadata options.
	 */
	protected void appendOutputfile(OutPipe op, OutputSettings ops) {
		op.outCodec.putMetaParams(op.ffmpeg, ops.getJob());
		op.ffmpeg.addArgument(op.getOutFile());
	}

	/**
	 * Called right after the piped input, so any extra inputs get indexes after the pipe's.
	 */
	protected void appendPaletteInput(FfMpegExecutor ff) {
		// overriden to use a palette -> see specialized classes
	}

	protected void appendPaletteUsage(FfMpegExecutor ff, String fpsStr, List<CutSection> inputStreams,
			int audioStreams) {
		// overriden to use a palette -> see specialized classes
	}

	private void appendPipedStream(OutPipe op, String fpsStr) {
		// Every pipe gets the same bytes, encoded by the first output's frame encoder (see
		// QpVideoFramesWriteConverter).
		OutputCodecVideo inCodec = outPipes.get(0).outCodec;
		if (inCodec.isRawVideoOutput()) {
			op.ffmpeg.addArgument("-f");
			op.ffmpeg.addArgument("rawvideo");
			op.ffmpeg.addArgument("-pix_fmt");
			op.ffmpeg.addArgument("bgr24");
			op.ffmpeg.addArgument("-video_size");
			// The pipe size comes from the known frame size cut to whole pixels, for example
			// 1280x720.
			String pipeFrameSize = ((int) frameSize.width) + "x" + ((int) frameSize.height);
			op.ffmpeg.addArgument(pipeFrameSize);
			op.ffmpeg.addArgument("-framerate");
			op.ffmpeg.addArgument(fpsStr);

		} else {
			op.ffmpeg.addArgument("-f");
			op.ffmpeg.addArgument("image2pipe");
			op.ffmpeg.addArgument("-vcodec");
			IFrameEncoder frameEnc = inCodec.getFrameEncoder();
			op.ffmpeg.addArgument(frameEnc.getVCodec());

			if (frameEnc.getPixFmt() != null) {
				op.ffmpeg.addArgument("-pix_fmt");
				op.ffmpeg.addArgument(frameEnc.getPixFmt());
			}

			// input
			op.ffmpeg.addArgument("-s");
			String pipeFrameSize = ((int) frameSize.width) + "x" + ((int) frameSize.height);
			op.ffmpeg.addArgument(pipeFrameSize);
			op.ffmpeg.addArgument("-r");
			op.ffmpeg.addArgument(fpsStr);
		}
		// pipe:0 is ffmpeg's stdin, which later becomes op.outStream.
		op.ffmpeg.addArgument("-i");
		op.ffmpeg.addArgument("pipe:0");

	}

	/**
	 * Starts every ffmpeg process, which also sets expectedFramesTotal, before the base begin()
	 * runs.
	 */
	@Override
	public void begin() {
		initFfmpeg();
		super.begin();
	}

	/**
	 * Kills every process; output files are deleted unless a write timeout happened earlier.
	 */
	@Override
	public void cancel(Exception e) {
		for (OutPipe op : this.outPipes) {
			op.ffmpeg.destroy(false);
			if (!isFrameWriteTimeoutException) {
				deletePipeOutputFile(op);
			}
		}
		super.cancel(e);
	}

	/**
	 * Flushes and closes the stdin stream within the write timeout. Failures are only logged, so
	 * the remaining pipes still get closed.
	 */
	protected void closePipe(final OutPipe op) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					op.outStream.flush();
					op.outStream.close();
				} catch (Exception e) {
					log(e);
				}

			}
		};
		try {
			getContext().getTools().threadTools.executeTimeout(r, WRITE_TO_STREAM_TIMEOUT_MS,
					"QpVideoFramesWriteWriter - closepipe ");
		} catch (Exception e) {
			log(e);
		}
	}

	protected void deletePipeOutputFile(OutPipe op) {
		new File(op.getOutFile()).delete();
	}

	@Override
	protected void finishProcessing() {
		log("Writer finishProcessing() (cancelled=" + isCancelled() + "), with " + framesCntTotal
				+ " frames written, " + expectedFramesTotal + " frames expected....");
		int stillExpected = expectedFramesTotal - framesCntTotal;
		// Pads only when at least two frames are missing. With 250 expected and 248 written, the
		// last buffer is repeated twice; with 249 written, nothing is added.
		if (stillExpected > 1) {
			if (!isCancelled()) {
				log("Writer filling expected frames: " + (stillExpected) + " frames...");
				try {
					writeImageDataByteBuffertoFfmpeg(stillExpected, -1);
				} catch (Exception e) {
					log(e);
				}
				log("Writer done filling");
			}
		}
		// Marked before closing, so the input queue counts as fully processed.
		isInQueueProcessed = true;
		for (OutPipe op : this.outPipes) {
			log("qpWW: destroy pipe: " + op.outCodec.getDisplayName());
			closePipe(op);

			op.ffmpeg.destroy(true);

			postProcess(op.outCodec);
		}
		if (!isCancelled()) {
			log("FINISHED video export");
		} else {
			log("CANCELLED video export");
		}
		// Counts one more finished or cancelled video job in the stored options.
		AppOptionsStore options = AppOptionsStore.getInstance(getContext());
		options.incrementIntOption(AppOptionsStore.OPT_JOBS_COUNT_V, 1);

	}

	/**
	 * Keeps each atempo factor within 0.5..2 by chaining filters. 3 gives "atempo=2.0, atempo=1.5"
	 * and 0.3 gives "atempo=0.5, atempo=0.6". The recursion ends only for a positive speed.
	 */
	private String getATempo(double d) {
		if (d >= 0.5 && d <= 2) {
			return "atempo=" + d;
		} else if (d < 0.5) {
			return "atempo=0.5" + ", " + getATempo(d * 2);
		} else {
			return "atempo=2.0" + ", " + getATempo(d / 2);
		}
	}

	/**
	 * Jobs marked "cannot seek" get their audio extracted once into a temp file. The path is
	 * stored on the job and reused while the file still exists.
	 */
	private String getAudioStreamFile(Job csJob) {
		String audiostreamfile = csJob.getInputFile().getReadFileName();
		if (csJob.isError("cannot seek")) {
			// extract audio to temp file
			String alreadyExtracted = csJob.getExtractedAudioStreamFile();
			if (alreadyExtracted != null && new File(alreadyExtracted).exists()) {
				audiostreamfile = alreadyExtracted;
			} else {
				VideoAudioExtractorOriginal vae = new VideoAudioExtractorOriginal(csJob);

				String fldr = getContext().getApp().getAppDesc().folderName;
				File temp = getContext().getTools().fileTools.createTempFile(fldr, vae.getExtension());
				vae.extractAudio(temp);

				audiostreamfile = temp.getAbsolutePath();

				csJob.setExtractedAudioStreamFile(audiostreamfile);
			}
		}
		return audiostreamfile;
	}

	/**
	 * worker can overwrite to add additional identifier - e.g. job id
	 */
	protected String getFfmpegProcessId() {
		return ("W");
	}

	/**
	 * Copies needed to cover the output. For a 95 s job and 30 s music, 1 + 95000/30000 = 4 copies
	 * (120 s), later trimmed. A zero music duration throws ArithmeticException, which both callers
	 * catch by using 1.
	 */
	private int getMusicStreamLoopCount(Job j, String musicStream) {
		MediaFileAnalysis a = new MediaFileAnalysis();
		long audioDurationMs = a.getDuration(getContext(), musicStream);
		long jobDuration = j.getDurationMs(true, true);
		return 1 + (int) (jobDuration / audioDurationMs);
	}

	/**
	 * A single worker keeps frames in queue order on each stream and avoids concurrent updates of
	 * the counters and lastWrittenByteBuf.
	 */
	@Override
	protected int getNrOfThreads() {
		return (1);
	}

	/**
	 * Uses exactly the condition of the silent branch in appendAudioConcatenation, so the number
	 * of anullsrc inputs matches the graph.
	 */
	private int getNumberOfNeededNullAudio(List<CutSection> inputStreams, List<CutSection> allCutSections) {
		int nullNeeded = 0;
		for (CutSection cs : allCutSections) {
			if (!cs.isEnabled()) {
				// do not count
				continue;
			}
			if (inputStreams.contains(cs) && isExportAudio(cs) && isDecodableAudio(cs)) {
				// audio possible
			} else {
				nullNeeded++;
			}
		}
		return nullNeeded;
	}

	/**
	 * With no input or the whole-file entry, the job speed applies. A single section uses its own
	 * speed part when it merges its job parts, otherwise the job speed. In all other cases the
	 * speed is 1.
	 */
	private double getOutSpeed(Job j, List<CutSection> inputFiles) {
		if (inputFiles.size() < 1 || inputFiles.get(0) == null) {
			// no input file
			if (j.isChangeSpeed(false)) {
				return j.getJobParts().getSpeed().getSpeed();
			}
		} else if (inputFiles.size() == 1) {
			CutSection cs = inputFiles.get(0);
			if (cs.isMergeOwnJobPartsWithJob()) {
				double speed = 1.;
				boolean speedM = cs.getJobParts().getSpeed().isEnabled();
				if (speedM) {
					speed = cs.getJobParts().getSpeed().getSpeed();
					return speed;
				}
			} else {
				boolean speed = j.isChangeSpeed(false);
				if (speed) {
					return j.getJobParts().getSpeed().getSpeed();
				}
			}
		}
		return 1.;
	}

	@Override
	protected String getThreadPoolName() {
		return (this.getClass().getName());
	}

	/**
	 * On the first frame of a new section, pads the previous section up to its expected count,
	 * then resets the count and derives a new target. 25 fps and 2.04 s give round(51.0) = 51
	 * frames. On the very first frame the target is -1, so nothing is padded. Any failure sets -1,
	 * which turns off the section limit.
	 */
	private void handleCutSectionChange(Image2Process i2p) {
		// watch cuts
		if (i2p.getCutSection() != currentSection) {
			try {
				currentSection = i2p.getCutSection();
				// fill the previous section up to its expected frame count
				if (expectedFramesSection > framesCntSection) {
					log("Writer filling CutSection with " + (expectedFramesSection - framesCntSection) + " frames...");
					try {
						// Padding repeats the previous section's last buffer and happens before
						// the new section's first frame is written.
						writeImageDataByteBuffertoFfmpeg(expectedFramesSection - framesCntSection, i2p.getFrameIndex());
					} catch (Exception e) {
						log(e);
					}
					log("...done filling");
				}

				// begin of a new cut section -> recalculate expected frames for this section
				framesCntSection = 0;
				// A merger job's fps takes precedence over the section job's fps.
				double fps = currentSection.getJob().getOutputSettings().getEffectiveOutFps();
				if (currentSection.getMergerJob() != null) {
					fps = currentSection.getMergerJob().getOutputSettings().getEffectiveOutFps();
				}
				double duration = currentSection.getDurationMs(true) / 1000.;
				expectedFramesSection = Math.max(1, (int) Math.round(fps * duration));
				log("Expected frames for section: " + expectedFramesSection + " (" + fps + "fps for " + duration
						+ "sec)");
			} catch (Exception e) {
				expectedFramesSection = -1; // -1 = nothing expected
			}
		}
	}

	/**
	 * Each error line reported by ffmpeg's error processor becomes a job exception.
	 */
	private void handleFfmpegError(String s) {
		JobProcessException jpe = new JobProcessException(s);
		triggerException(jpe);
	}

	private boolean hasAnyDecodableAudio(List<CutSection> inputFiles) {
		for (CutSection cs : inputFiles) {
			// null stands for the whole input file of this job
			VideoInfo vi = cs == null ? j.getVideoInfo() : cs.getJob().getVideoInfo();
			boolean decodable = (cs == null || cs.isEnabled()) && vi != null
					&& vi.getAudio() != null
					&& vi.getAudio().isDecodable();
			if (decodable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at whether audio is present, not whether it is decodable.
	 */
	private boolean hasAnyInputAudio(List<CutSection> inputFiles) {
		boolean anyAudio = false;
		for (CutSection cs : inputFiles) {
			VideoInfo vi = cs.getJob().getVideoInfo();
			if (vi != null && vi.getAudio() != null) {
				anyAudio = true;
				break;
			}
		}
		return anyAudio;
	}

	private boolean hasAnyNonDecodableAudio(List<CutSection> inputFiles) {
		for (CutSection cs : inputFiles) {
			// null stands for the whole input file of this job
			VideoInfo vi = cs == null ? j.getVideoInfo() : cs.getJob().getVideoInfo();
			boolean not = (cs == null || cs.isEnabled()) && vi != null && vi.getAudio() != null
					&& !vi.getAudio().isDecodable();
			if (not) {
				return true;
			}
		}
		return false;
	}

	private boolean hasOutputMusic(Job j) {
		return (!j.getOutputSettings().isRemoveAudio() && j.getOutputSettings().isMusicStreamFileReadable());
	}

	protected void initFfmpeg() {
		for (OutPipe op : this.outPipes) {
			initFfMpeg(op);
		}
	}

	/**
	 * The call order fixes the input indexes. For example, three video sections of which one has
	 * no audio, plus music looped twice, give inputs 0-2 for the sections, 3 for anullsrc and 4-5
	 * for music. The pipe then sits at 6, hence "-map 6:v:0".
	 */
	private final void initFfMpeg(OutPipe op) {
		OutputSettings ops = j.getOutputSettings();
		ops.setWrittenOutputFile(op.outCodec.getFileExtension(), op.getOutFile());

		ops.setWrittenOutputSize(frameSize);

		double fps = j.getOutputSettings().getEffectiveOutFps();
		String fpsStr = new StringTools(getContext()).toString(fps, 2);

		op.ffmpeg.setLogArguments(isLogFfmpegArguments());

		// input audio streams to ffmpeg
		List<CutSection> inputStreams = appendInputAudioStreams(op, j);

		// append audio streams - null audio & music
		int audioStreams = appendAudioNullAndMusic(op, j, inputStreams, j.getCutSections().getList());

		// append piped input after audio inputs
		appendPipedStream(op, fpsStr);

		// add possible additional inputs for palette usage and more
		appendPaletteInput(op.ffmpeg);

		// append audio concat code AFTER video?
		boolean isAudioConcat = appendAudioConcatenation(op, j, inputStreams, j.getCutSections().getList());

		op.outCodec.putVideoParams(op.ffmpeg, ops.getJob());

		appendAudioCodec(op, ops, inputStreams, j, isAudioConcat);

		op.ffmpeg.addArgument("-map");
		op.ffmpeg.addArgument((inputStreams.size() + audioStreams) + ":v:0");

		appendPaletteUsage(op.ffmpeg, fpsStr, inputStreams, audioStreams);

		op.ffmpeg.addArgument("-y");

		op.ffmpeg.addArgument("-r");
		op.ffmpeg.addArgument(fpsStr);

		op.ffmpeg.addArgument("-t");
		// The offset extends the duration. At 25 fps, 10 s with an offset of 5 frames becomes 10.2
		// s, so expectedFramesTotal becomes 255.
		double duration = j.getDurationMs(true, true) / 1000.;
		double durationOffset = expectedFramesOffset / fps;
		duration = duration + durationOffset;
		String strDuration = new StringTools(getContext()).toString(duration, 4);
		op.ffmpeg.addArgument(strDuration);

		appendOutputfile(op, ops);
		getContext().getApp();
		// Reassigned for each pipe; the value from the last pipe is the one kept.
		expectedFramesTotal = Math.max(1, (int) Math.round(fps * duration));
		log("Expected frames for writer: " + expectedFramesTotal + " (" + fpsStr + "fps for " + duration + "sec)");

		try {
			// execute - also simultaneously error observer
			op.ffmpeg.execute(true, getFfmpegProcessId());
			op.ffmpeg.getErrorProcessor().observerErrors.add(new Delegs.StringObserver() {

				@Override
				public void invoke(String message) {
					handleFfmpegError(message);
				}
			});
			op.outStream = (BufferedOutputStream) op.ffmpeg.getOutputStream();

		} catch (IOException e) {

			// On failure outStream stays null; process() raises the failure as a job error.
			e.printStackTrace();
			startException = new JobProcessException("ffmpeg could not be started: " + e.getMessage());
		}
	}

	/**
	 * With overwrite on, deletes the existing target unless it is the input file itself. If the
	 * file survives deletion, or overwrite is off, the name from getOutputFiles(true) is used.
	 */
	protected void initOutPipes(Job j, boolean overwriteIfExists) {

		OutputSettings ops = j.getOutputSettings();

		List<String> osOutFilesNonExist = ops.getOutputFiles(true);
		List<String> osOutFiles = ops.getOutputFiles(false);
		for (int i = 0; i < ops.getOutCodecs().size(); i++) {
			OutputCodecVideo ocv = (OutputCodecVideo) ops.getOutCodecs().get(i);

			log("QpWW: pipe: " + ocv.getDisplayName());
			OutPipe op = new OutPipe(FfMpegExecutor.create(getContext()), ocv);
			outPipes.add(op);

			String outVideoFile = "";

			if (overwriteIfExists
					&& !ops.getOutputFiles(false).get(i).equals(j.getInputFile().getReadFileName())) {
				// if not overwriting input file, then replace original file
				outVideoFile = osOutFiles.get(i);
				new File(outVideoFile).delete();
				if (new File(outVideoFile).exists()) {
					outVideoFile = osOutFilesNonExist.get(i);
				}
			} else {
				outVideoFile = osOutFilesNonExist.get(i);
			}
			op.setOutFile(outVideoFile);
		}
	}

	private boolean isDecodableAudio(CutSection cs) {
		VideoInfo vi = cs.getJob().getVideoInfo();

		return vi != null && vi.getAudio() != null && (vi.getAudio().isDecodable());
	}

	private boolean isExportAudio(CutSection cs) {
		VideoInfo vi = cs.getJob().getVideoInfo();

		return vi != null && vi.getAudio() != null && (!cs.getJob().getOutputSettings().isRemoveAudio());
	}

	private boolean isInputFrameRateUnknown() {

		try {
			return videoInfo.getVideo().getFrameRate() == 33.330001831054688f;
		} catch (Exception e) {
			// error getting videoinfo frame rate -> treat input frame rate as known
			return false;
		}

	}

	protected boolean isLogFfmpegArguments() {
		return true;
	}

	protected boolean isLogWriteToStreamExcetpions() {
		return true;
	}

	/**
	 * Returns false whenever the frame-rate check above matches.
	 */
	@Override
	protected boolean isThrowExceptionOnFaultyProcess() {
		// special handling
		return !isInputFrameRateUnknown();
	}

	/**
	 * override to specalize validation of outcodec per type
	 * 
	 * @param outCodec outcodec to validate
	 */
	protected void postProcess(OutputCodecVideo outCodec) {
		// doNothing - optionalOverride
	}

	/**
	 * Handles one frame: reports a failed ffmpeg start, updates section tracking, writes the
	 * prepared bytes the requested number of times and records the timing. The bytes under
	 * "bytebuffer" must already be in the pipe's input format. Exceptions are swallowed until the
	 * error budget runs out.
	 */
	@Override
	protected Throwable process(QueueElement elem) {
		// Returned for every element, so a failed start turns the first frame into a job error.
		if (startException != null) {
			return startException;
		}
		try {
			long d1 = System.currentTimeMillis();

			Image2Process i2p = (Image2Process) elem;

			handleCutSectionChange(i2p);

			int writeCount = i2p.getOutputMultiplyCount();
			// A repeat count of 0 releases the Mat and writes nothing.
			if (writeCount < 1) {
				// if 0 return now -> can happen for image export
				cvt.release(i2p.getMat());

				return null;
			}
			byte[] imageDataByteBuffer = (byte[]) i2p.getMeta("bytebuffer");

			// write AFTER possible fills
			// unroll out multiplier counter
			writeImageDataByteBuffertoFfmpeg(writeCount, i2p.getFrameIndex(), imageDataByteBuffer);

			long d2 = System.currentTimeMillis();
			long dd = d2 - d1;
			i2p.setComputingTime(COMPUTINGTIME, dd);
			triggerPerformance(i2p);

			return (null);
		} catch (TimeoutException te) {
			isFrameWriteTimeoutException = true;

			log("ERROR writing frame - TIMEOUT");
			// From now on each frame write gets only 5000 ms per repeat.
			timeoutTolerate = WRITE_TO_STREAM_TIMEOUT_AFTER_FIRST_FAIL_MS;
			exceptionTolerance = exceptionTolerance - 50;
			if (exceptionTolerance > 0) {
				return (null);
			} else {
				return (te);
			}
		} catch (Exception e) {
			log("ERROR writing frame: " + e.getMessage() + ", tolerate=" + exceptionTolerance);
			exceptionTolerance--;
			if (exceptionTolerance > 0) {
				return (null);
			} else {
				return (e);
			}
		}

	}

	private void saveDebugImage(int frameindex, Mat image) {
		String path = "E:/Data/temp/frame_" + new StringTools(getContext()).toString(frameindex, 4) + "_"
				+ System.currentTimeMillis() + ".jpg";
		cvt.saveImg(image, new File(path));
	}

	/**
	 * (for unwrapped multiply operations)
	 * expect some additional frames, if desired
	 * 
	 * @param expectedFramesOffset
	 */
	public void setExpectedFramesOffset(int expectedFramesOffset) {
		this.expectedFramesOffset = expectedFramesOffset;
	}

	private void triggerPerformance(Image2Process i2p) {
		for (Delegs.ObjectObserver obs : observersPerformance) {
			obs.invoke(i2p);
		}
	}

	@Override
	protected void triggerProgress() {

		// Reports the written frame count rather than the queue position, and requests a GC every
		// 75 progress ticks.
		if (progressCounter % 75 == 0) {
			System.gc();
		}

		for (Delegs.IntObserver obs : observersProgress) {
			obs.invoke(framesCntTotal);
		}

	}

	/**
	 * Repeats the last written buffer; the padding paths use it.
	 */
	private void writeImageDataByteBuffertoFfmpeg(int writeCount, int frameIndex)
			throws TimeoutException, InterruptedException, ExecutionException {
		writeImageDataByteBuffertoFfmpeg(writeCount, frameIndex, lastWrittenByteBuf);
	}

	/**
	 * Writes the same buffer to every pipe. Only the last pipe advances the counters, so each
	 * frame is counted once and every pipe sees the same limits.
	 */
	protected void writeImageDataByteBuffertoFfmpeg(int writeCount, int frameIndex, byte[] byteBuf)
			throws TimeoutException, InterruptedException, ExecutionException {
		for (int i = 0; i < this.outPipes.size(); i++) {
			boolean lastinlist = i == this.outPipes.size() - 1;

			OutPipe op = this.outPipes.get(i);
			writeToStream(op.outStream, byteBuf, writeCount, frameIndex, lastinlist);
		}
	}

	/**
	 * writes to stream,
	 * 
	 * @param outstream            the stream to write to, is flushed to send
	 *                             data
	 * @param byteBuf              the bytebuffer to write
	 * @param writeCount           number of writes required
	 * @param frameIndex           the frame index for debugging purposes
	 * @param incrementFramesCount increment frame counts after each write
	 * @throws TimeoutException
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	protected void writeToStream(final BufferedOutputStream outstream,
			final byte[] byteBuf, final int writeCount, final int frameIndex,
			final boolean incrementFramesCount) throws TimeoutException,
			InterruptedException, ExecutionException {

		// Each repeat first checks the total and section limits (a limit of -1 means none) and
		// stops the batch once either is reached. Each frame is flushed so ffmpeg gets it at once.
		// A failed write is logged and not counted.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < writeCount; i++) {
					if (framesCntTotal >= expectedFramesTotal && expectedFramesTotal >= 0) {
						log("Writer got too many frames (expected " + expectedFramesTotal
								+ "), not writing, still left: " + (writeCount - 1));
						break; // ignore frames - ffmpeg will not finish here
					} else if (framesCntSection >= expectedFramesSection && expectedFramesSection >= 0) {
						log("Writer got too many frames for section (expected " + expectedFramesSection
								+ "), not writing, still left: " + (writeCount - 1));
						break; // ignore frames - ffmpeg will not finish here
					} else {

						try {
							outstream.write(byteBuf);

							lastWrittenByteBuf = byteBuf;

							outstream.flush();

							if (incrementFramesCount) {
								QpVideoFramesWriteWriter.this.framesCntSection++;
								QpVideoFramesWriteWriter.this.framesCntTotal++;
							}
						} catch (Exception e) {
							if (isLogWriteToStreamExcetpions()) {
								log(e);
							}
						}
					}
				}
			}
		};

		// The whole batch gets writeCount times the current per-frame budget. A TimeoutException
		// from executeTimeout reaches process(), which reduces the budgets.
		getContext().getTools().threadTools.executeTimeout(r, writeCount * timeoutTolerate,
				"QpVideoFramesWriteWriter - frameindex " + frameIndex);
	}

}
