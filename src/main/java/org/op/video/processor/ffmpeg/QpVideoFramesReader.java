/*
 * Runs ffmpeg as a child process that writes the input video to its stdout as a stream of BMP
 * images, decodes each image and pushes it to the output queue as an Image2Process. The static
 * getReader keeps one reader per context and id, and it cancels any earlier reader with that id.
 * Each call to process handles one queue element: a CutSection restarts ffmpeg with a seek to that
 * section, and a section whose input is a still image is sent on as a single repeated frame. The
 * framesCountOverall and framesCountInSection counters are shared between process and
 * processBufferedImageFromFfmpeg and give each frame its indices.
 */
package org.op.video.processor.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.execute.IFfMpegStreamErrorHandler;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class QpVideoFramesReader extends CvQueueProcessor implements IFfMpegStreamErrorHandler {

	public static final int DEFAULT_GC_INTERVAL_FRAMES = 75;
	public static final int JPEG_FILE_EOF_PRE_LAST = 255;
	public static final int JPEG_FILE_EOF_LAST = 217;
	protected final static String COMPUTINGTIME = JavaApplication.getLabel("ctread");

	/**
	 * Creates the per-context map on first use; the shown code calls it only from the synchronized
	 * getReader.
	 */
	private static HashMap<String, QpVideoFramesReader> getCurrentReaders(IContext ctx) {
		HashMap<String, QpVideoFramesReader> readers = CURRENTREADERS.get(ctx);
		if (readers == null) {
			readers = new HashMap<String, QpVideoFramesReader>();
			CURRENTREADERS.put(ctx, readers);
		}
		return readers;
	}

	/**
	 * Prefers the analysis timestamp, which is in seconds, and moves it back by a third of a
	 * frame, clamped at 0: at 25 fps a frame lasts 40 ms, so 2.0 s gives 2000 - 13.33, truncated
	 * to 1986. A negative timestamp or an exception falls back to frameIndex * 1000 / fps,
	 * rounded: frame 50 at 25 fps gives 2000.
	 */
	public static long getMsTimeStamp(int frameIndex, Job j) {
		double fps = j.getFps();
		double frameDuration = 1000 / fps;
		try {
			double tsdouble = j.getAnalysisData().getFrameNumberTimestamp(frameIndex);
			if (tsdouble >= 0) {
				long tslong = (long) (tsdouble * 1000);
				tslong = (long) Math.max(0, tslong - frameDuration / 3d);
				return tslong;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		double msDouble = ((frameIndex * 1000d) / fps);
		long startMs = Math.round(msDouble);
		startMs = Math.max(startMs, 0);

		return startMs;
	}

	/**
	 * Synchronized on the class, so lookup and replacement of a reader id cannot interleave. If
	 * the previous reader's output queue is neither finished nor cancelled, it waits one second
	 * before cancelling it. ImageIO's disk cache is turned off so that decoding from the pipe
	 * buffers in memory.
	 */
	public static synchronized QpVideoFramesReader getReader(Job j, String[] paramsIn, String[] paramsOut, String id, int seekFrame) throws Exception {
		ImageIO.setUseCache(false);

		IContext ctx = j.getContext();
		HashMap<String, QpVideoFramesReader> currentReaders = getCurrentReaders(ctx);
		QpVideoFramesReader currentReader = currentReaders.get(id);
		if (null != currentReader) {
			if (currentReader.getOutQueue().isFinished() || currentReader.getOutQueue().isCancelled()) {
				// ok nothing to do
			} else {
				ctx.getTools().threadTools.sleep(1000);
			}
			currentReader.cancel();
		}

		currentReader = new QpVideoFramesReader(j, paramsIn, paramsOut, id, seekFrame);
		currentReaders.put(id, currentReader);
		return currentReader;
	}

	/**
	 * Any value of 0 or less means no limit, because process only checks it when it is above 0.
	 */
	private int maxFrameIndex = -1;
	private IVideoFramesReaderMetaGenerator metaGenerator = null;
	protected final Job job;
	protected BufferedInputStream ffmpegInputStream;
	/**
	 * Volatile because the public getters may read these counters from other threads while the
	 * single reader thread updates them.
	 */
	protected volatile int framesCountOverall = 0;
	protected volatile int framesCountInSection = 0;
	protected volatile Size cropSize = null;

	private FfMpegExecutor ffmpeg;

	private static final SingletonsPerContext<HashMap<String, QpVideoFramesReader>> CURRENTREADERS = new SingletonsPerContext<HashMap<String, QpVideoFramesReader>>();

	/**
	 * Any value of 0 or less means unlimited; otherwise process stops once framesCountOverall
	 * reaches it.
	 */
	protected int readFramesLimit = -1;

	protected String id = "";

	/**
	 * When false, process ends at the first frame it reads, before that frame is converted or
	 * queued.
	 */
	protected boolean addToOutQueue = true;

	protected String[] paramsIn = null;

	protected String[] paramsOut = null;

	private Delegs.IntDoubleObserver showInfoTimestampObserver = null;

	VideoFrameMultiplier vfMultiplier = new VideoFrameMultiplier();
	protected boolean useActiveCutSectionForEachFrame = false;
	/**
	 * Base index added to framesCountOverall when the enabled cut section is looked up for each
	 * frame.
	 */
	int useActiveCutSectionForEachFrameStartFrameIndex = 0;
	protected int seekFrame;
	private boolean forceUseOriginalSize = false;

	/**
	 * Protected, so callers go through getReader, which registers the new instance under its id.
	 */
	protected QpVideoFramesReader(Job j, String[] paramsIn, String[] paramsOut, String id, int seekFrameNumber) throws Exception {
		super(j.getContext(), null);
		job = j;
		this.id = id;
		this.paramsIn = paramsIn;
		this.paramsOut = paramsOut;
		this.seekFrame = seekFrameNumber;
	}

	@Override public void begin() {
		super.begin();
	}

	/**
	 * Computed from the first frame only and then reused for every later frame and section.
	 */
	protected void calcCropSize(Job mfp, Mat image) {
		if (cropSize == null) {
			cropSize = ImageReader.getCropSize(mfp, image);
		}
	}

	/**
	 * Also kills the ffmpeg process, so a blocked read of its output stream ends.
	 */
	@Override public void cancel(Exception cause) {
		super.cancel(cause);
		destroyFfMpeg(false); // is done earlier when finished
	}

	protected void closeStream() {
		if (null != ffmpegInputStream) {
			try {
				ffmpegInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds mutable copies of the parameters, puts the section's seek into the input list, and
	 * destroys any earlier process before starting a new one. Errors when starting ffmpeg are
	 * logged, not thrown.
	 */
	protected void createFfMpeg(Job j, CutSection cs) {
		List<String> paramsInLst = getParamsIn(j, paramsIn);
		if (cs != null) {
			setSeekFromCutSection(cs, paramsInLst);
		}

		List<String> paramsOutLst = getParamsOut(j, paramsOut);
		destroyFfMpeg(false);
		ffmpeg = initFFmpeg(getJob(cs), paramsInLst, paramsOutLst);
		try {
			ffmpeg.execute(true, "R", showInfoTimestampObserver, this);
			ffmpegInputStream = (BufferedInputStream) ffmpeg.getInputStream();
		} catch (IOException e) {
			log(e);
		}
	}

	/**
	 * The stream is closed before the process is destroyed.
	 */
	protected void destroyFfMpeg(boolean careToFinishJob) {
		closeStream();
		if (null != ffmpeg) {
			ffmpeg.destroy(careToFinishJob);
		}
	}

	@Override protected void finalize() throws Throwable {
		super.finalize();
		destroyFfMpeg(false);
	}

	@Override protected void finishProcessing() {
		finishedAdding();
		this.isInQueueProcessed = true;
		destroyFfMpeg(false);
	}

	/**
	 * Calls System.gc on counts 75, 150, 225 and so on.
	 */
	protected void garbageCollect(int count) {
		final int every = DEFAULT_GC_INTERVAL_FRAMES;
		if (count > 10) {
			if ((count % every) == 0) {
				System.gc();
			}
		}
	}

	public Size getCropSize() {
		return cropSize;
	}

	public int getFramesCountInSection() {
		return framesCountInSection;
	}

	public int getFramesCountOverall() {
		return framesCountOverall;
	}

	protected Job getJob(CutSection cs) {
		if (cs != null) {
			if (cs != null) {
				return cs.getJob();
			}
		}
		return job;
	}

	/**
	 * One thread, because every frame comes in order from a single pipe.
	 */
	@Override protected int getNrOfThreads() {
		return 1;
	}

	private List<String> getParamsIn(Job j, String[] paramsIn) {
		ArrayList<String> pList = new ArrayList<String>();
		if (paramsIn != null) {
			pList.addAll(Arrays.asList(paramsIn));
		}
		return pList;
	}

	/**
	 * Builds the output parameters in this order: the deinterlace filter for interlaced jobs, then
	 * the caller's parameters, then -s if the caller gave none. The -s size is the optimum
	 * processing size unless the original size is forced or no optimum size is set.
	 */
	private List<String> getParamsOut(Job j, String[] paramsOut) {
		ArrayList<String> pList = new ArrayList<String>();
		if (j.isInterlaced()) {
			pList.add("-vf");
			pList.add("yadif=0:-1:0");
		}

		if (paramsOut != null) {
			pList.addAll(Arrays.asList(paramsOut));
		}

		Size size = j.getOriginalSize();	 
		Size optiS = j.getOptimumProcessingSize();
		if (optiS != null && !forceUseOriginalSize) {
			size = optiS;		 
		}
		if (!pList.contains("-s") && null != size) {
			// round the width to a multiple of 8 and the height to a multiple of 2
			size = new Size(MathTools.getAsMultipleOf((int) size.width, 8),	MathTools.getAsMultipleOf((int) size.height, 2));
			pList.add("-s");
			pList.add(new StringTools(getContext()).toSizeString(size.width, size.height));
		}

		return pList;
	}

	private Size getSize(Object biOrMat) {
		if (biOrMat instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) biOrMat;
			return new Size(bi.getWidth(), bi.getHeight());
		}
		return ((Mat) biOrMat).size();
	}

	@Override protected String getThreadPoolName() {
		return getClass().getName() + id;
	}

	@Override public void handleFfErr(String message) {
		job.addError(message);
	}

	/**
	 * Parameters placed before -i apply to the input in ffmpeg, and those after it apply to the
	 * output. The frame rate is added with -r unless the caller already gave one. If reading the
	 * frame rate throws, -r is left out without an error. The final "-" sends output to stdout.
	 */
	private FfMpegExecutor initFFmpeg(Job j, List<String> additionalParamsIn, List<String> additionalParamsOut) {
		FfMpegExecutor ffmp = FfMpegExecutor.create(getContext());
		for (String ap : additionalParamsIn) {
			ffmp.addArgument(ap);
		}
		ffmp.addArgument("-i");
		ffmp.addArgument(j.getInputFile().getReadFileName());

		for (String ap : additionalParamsOut) {
			ffmp.addArgument(ap);
		}

		// frames are piped to stdout as BMP images
		ffmp.addArgument("-f");
		ffmp.addArgument("image2pipe");
		ffmp.addArgument("-vcodec");
		ffmp.addArgument("bmp");

		try {
			if (!additionalParamsOut.contains("-r")) {
				// frame rate with 2 decimal places
				String fpsstr = new StringTools(getContext()).toString(j.getVideoInfo().getVideo().getFrameRate(), 2);
				ffmp.addArgument("-r");
				ffmp.addArgument(fpsstr);
			}
		} catch (Exception ex) {
		}

		ffmp.addArgument("-");

		return ffmp;
	}

	public boolean isForceUseOriginalSize() {
		return forceUseOriginalSize;
	}

	/**
	 * Cancels the whole surrounding pipeline when the reader belongs to one, otherwise only this
	 * reader.
	 */
	public boolean isOkOrCancel(Mat image) {
		if (image == null || image.width() == 0 || image.height() == 0) {
			log("Error: QPR got null or empty Mat, cancelling reader");
			if (pipeline != null) {
				pipeline.cancel(); // cancel the surrounding pipeline
			} else {
				cancel(); // cancel this reader
			}
			return false;
		}
		return true;
	}

	@Override protected Throwable process(QueueElement element) {

		CutSection cs = null;
		// Only a CutSection element resets the section counter. For any other element cs stays
		// null, and ffmpeg reads the whole input with the configured parameters.
		if (element != null && (element.getElement() instanceof CutSection)) {
			this.framesCountInSection = 0;
			cs = (CutSection) element.getElement();
		}

		// A still-image input starts no ffmpeg process and reads no frames.
		if (cs != null && cs.getJob() != null && cs.getJob().getInputFile().isImage()) {
			boolean ok = processImageAsVideo(cs);
			this.framesCountOverall++;
			if (ok) {
				return null;
			}

			return new Exception("processImageAsVideo(cs)==FALSE");
		} else {
			createFfMpeg(getJob(cs), cs);
		}

		int count = 0;
		int csOffset = 0;
		if (null != cs) {
			csOffset = cs.getStartFrame();
		}

		try {
			while (true) {
				if (isCancelled()) {
					return null;
				}

				// In this mode the section comes from the absolute frame position, so the section
				// attached to a frame can change partway through the stream.
				if (useActiveCutSectionForEachFrame) {
					try {
						cs = job.getCutSections().getEnabledCutSectionAtFrameIndex(useActiveCutSectionForEachFrameStartFrameIndex + framesCountOverall);
					} catch (Exception ex) {
						cs = null;
						log(ex);
					}
				}

				final long startTime = System.currentTimeMillis();
				Object biOrMat = readFrame();

				// ImageIO.read returns null when no more images can be decoded, which ends the
				// loop at the end of the stream.
				if (addToOutQueue == false || biOrMat == null) {
					break;
				}

				Image2Process i2p = processBufferedImageFromFfmpeg(biOrMat, cs, csOffset);
				if (i2p == null) {
					return (new Exception("i2p == null"));
				}

				if (metaGenerator != null) {
					metaGenerator.generateMeta(i2p, biOrMat);
				}

				// The frame at maxFrameIndex is not queued, and reading stops there.
				if (maxFrameIndex > 0 && i2p.getFrameIndex() >= maxFrameIndex) {
					return null;
				}

				final long endTime = System.currentTimeMillis();
				i2p.setComputingTime(COMPUTINGTIME, endTime - startTime);

				i2p.setMeta("originalreadsize", getSize(biOrMat));

				// After a failed add, the loop still counts this frame and then returns at the
				// isCancelled check on the next pass.
				if (!addToOutQueue(i2p)) {
					cancel();
				}

				this.framesCountOverall++;
				this.framesCountInSection++;

				if (readFramesLimit > 0) {
					if (framesCountOverall >= readFramesLimit) {
						return null;
					}
				}

				count++;
				garbageCollect(count);
			}
		} catch (Exception ex) {
			return ex;
		} finally {
			closeStream();
		}

		return null;
	}

	/**
	 * The frame index is framesCountInSection + section start + seekFrame. For example, with a
	 * section starting at frame 100, seekFrame 0 and four frames already read in the section, the
	 * index is 104. Returns null, after cancelling, when the image is empty.
	 */
	protected Image2Process processBufferedImageFromFfmpeg(Object biOrMat, CutSection cs, int csOffset) {
		Mat image = null;
		if (biOrMat instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) biOrMat;
			image = cvt.getMat(bi);
			bi.flush();
		} else {
			image = (Mat) biOrMat;
		}
		if (!isOkOrCancel(image)) {
			return null;
		}
		calcCropSize(getJob(cs), image);
		int frameIndex = this.framesCountInSection + csOffset + seekFrame;
		Image2Process i2p = new Image2Process(this.framesCountOverall, frameIndex, image, getJob(cs), cs);
		i2p.setMeta("cropsize", cropSize);
		vfMultiplier.calcOutputMultiplier(i2p);
		return i2p;
	}

	/**
	 * Queues the single image once, with a repeat count of section seconds × output fps,
	 * truncated: 2500 ms at 25 fps gives 62. Always returns true.
	 */
	private boolean processImageAsVideo(CutSection cs) {
		Job j = cs.getJob();
		Image2Process i2p = new ImageReader().read(j);
		i2p.setIndex(this.framesCountOverall);
		double fps = j.getOutputSettings().getOutFps();
		int multiply = (int) ((cs.getDurationMs(true) / 1000d) * fps);
		i2p.setOutputMultiplyCount(multiply);
		addToOutQueue(i2p);
		return true;
	}

	/**
	 * process and getSize accept either a BufferedImage or a Mat, so an override may return a Mat.
	 */
	protected Object readFrame() throws IOException {
		return ImageIO.read(ffmpegInputStream);
	}

	public void setAddToOutQueue(boolean addToOutQueue) {
		this.addToOutQueue = addToOutQueue;
	}

	public void setForceUseOriginalSize(boolean forceUseOriginalSize) {
		this.forceUseOriginalSize = forceUseOriginalSize;
	}

	public void setMaxFrameIndex(int maxFrameIndex) {
		this.maxFrameIndex = maxFrameIndex;
	}

	public void setMetaGenerator(IVideoFramesReaderMetaGenerator metagen) {
		this.metaGenerator = metagen;
	}

	public void setReadFramesLimit(int readFramesLimit) {
		this.readFramesLimit = readFramesLimit;
	}

	/**
	 * Removes the first "-ss" and the value after it, since both removals happen at the same
	 * index, and then appends the section's own -ss start and -t duration. For example, ["-ss", x,
	 * "-y"] becomes ["-y", "-ss", start, "-t", duration].
	 */
	private void setSeekFromCutSection(CutSection cs, List<String> paramsInLst) {

		int ssidx = -1;
		for (int i = 0; i < paramsInLst.size(); i++) {
			if (paramsInLst.get(i).equals("-ss")) {
				ssidx = i;
				break;
			}
		}
		if (ssidx >= 0) {
			paramsInLst.remove(ssidx);
			paramsInLst.remove(ssidx);
		}

		paramsInLst.add("-ss");
		paramsInLst.add(new StringTools(getContext()).getMsToTimeString(cs.getStartMs()));

		paramsInLst.add("-t");
		paramsInLst.add(new StringTools(getContext()).getMsToTimeString(cs.getDurationMs(false)));

	}

	public void setShowInfoObserver(Delegs.IntDoubleObserver timestampObserver) {
		this.showInfoTimestampObserver = timestampObserver;
	}

	public void setUseActiveCutSectionForEachFrame(boolean b, int startFrameIdx) {
		this.useActiveCutSectionForEachFrame = b;
		this.useActiveCutSectionForEachFrameStartFrameIndex = startFrameIdx;
	}

}
