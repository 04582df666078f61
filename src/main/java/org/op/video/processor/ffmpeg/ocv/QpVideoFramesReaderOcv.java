/*
 * Feeds the QpVideoFramesReader pipeline from an OcvFrameGrabber on a single thread, instead of
 * from an ffmpeg process. Each context has at most one current reader: getReader cancels the
 * previous reader and releases its grabber before creating a new one. Preview locks can suppress
 * previews per context, and any holder of the getSema permit pauses frame reading. Reading honours
 * a start frame, an optional end frame, a frame skip and an optional target size.
 */
package org.op.video.processor.ffmpeg.ocv;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.op.opencv.CvLib;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.numbers.MathTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class QpVideoFramesReaderOcv extends QpVideoFramesReader {
	
	private static final SingletonsPerContext<List<Object>> PREVIEW_LOCKS = new SingletonsPerContext<>();

	private static final SingletonsPerContext<QpVideoFramesReaderOcv> CURRENTREADERS = new SingletonsPerContext<>();

	/**
	 * Only jobs that need no piped read, no shake and no deinterlacing qualify, and only when
	 * OpenCV's FFmpeg support is loaded.
	 */
	public static boolean canProcess(Job j) {
		return CvLib.HAS_OCV_FFMPEG
				&& j != null
				&& !j.isMustReadPiped()
				&& !j.getJobParts().getShake().isEnabled()
				&& !j.isInterlaced();
	}
	
	// returns null if previews are currently locked
	public static QpVideoFramesReaderOcv getReader(Job j, boolean forPreview) throws Exception {
		
		IContext ctx = j.getContext();

		if (forPreview && isPreviewLocked(ctx)) {
			return null;
		}
		
		QpVideoFramesReaderOcv currentReader;
		synchronized (ctx) {
			currentReader = CURRENTREADERS.get(ctx);
			if (currentReader != null) {
				// A reader that is still running gets one second before it is cancelled anyway,
				// and this sleep happens while holding the context lock.
				if (!currentReader.getOutQueue().isFinished() && !currentReader.getOutQueue().isCancelled()) {
					ctx.getTools().threadTools.sleep(1000);
				}
				currentReader.cancel();
				currentReader.destroyFfMpeg(false);
			}
			currentReader = new QpVideoFramesReaderOcv(j, forPreview);
			CURRENTREADERS.put(ctx, currentReader);
		}

		return currentReader;
	}
	
	private static boolean isPreviewLocked(IContext ctx) {
		synchronized (ctx) {
			// Previews count as locked while at least one locking object is registered.
			List<Object> locks = PREVIEW_LOCKS.get(ctx);
			return locks != null && locks.size() > 0;
		}
	}

	public static void setPreviewLock(IContext ctx, boolean isLocked, Object lockingObj) {
		synchronized (ctx) {
			List<Object> objs = PREVIEW_LOCKS.get(ctx);
			if (objs == null) {
				objs = new CopyOnWriteArrayList<>();
				PREVIEW_LOCKS.put(ctx, objs);
			}
			
			if (isLocked) {
				// The list allows duplicates and remove drops only one occurrence, so locking
				// twice with the same object needs two unlocks.
				objs.add(lockingObj);
			} else {
				objs.remove(lockingObj);
			}
		}
	}

	
	
	private String videoFile;
	private OcvFrameGrabber ocvFg=null;
	
	private int imageWidth=-1;
	private int imageHeight=-1;
	
	private int endFrame = -1;
	private volatile long lastFrameGrab = Long.MAX_VALUE;
	private int skipFrames = -1;

	private final boolean forPreview;

	private final Semaphore grabSema = new Semaphore(1);


	protected QpVideoFramesReaderOcv(Job j, boolean forPreview) throws Exception {
		super(j, new String[0], new String[0], "ocvvideocap", 0);
		if (!CvLib.HAS_OCV_FFMPEG) {
			throw new Exception("OCV FFmpeg library not loaded");
		}
		log("new QpVideoFramesReaderOcv("+j+", "+forPreview+")");
		// A failed open marks the job for piped reading and throws. If the file is missing, no
		// grabber is opened and readFrame later returns null.
		openInputFile(j);
		
		this.forPreview = forPreview;
		
		if (forPreview) {
			new QpVideoFramesReaderOcvTnExtract(j, this);
		}
	}
	
	@Override
	protected void createFfMpeg(Job j, CutSection cs) {
		try {
			openInputFile(j);
			
			// Seeks to the inherited seekFrame first; a cut section then overrides it with its own
			// start and end frames.
			setSeekFrame(seekFrame, -1);
			
			if (cs != null) {
				setSeekFrame(cs.getStartFrame(), cs.getEndFrame());
			}
			
			// Only when no size was set, the optimum processing size is made a multiple of 8 in
			// width and 2 in height.
			if (imageWidth < 0 && imageHeight < 0) {
				Size size = j.getOptimumProcessingSize();
				if (size != null) {
					size = new Size(MathTools.getAsMultipleOf((int)size.width, 8), MathTools.getAsMultipleOf((int)size.height, 2));
					imageWidth = (int)size.width;
					imageHeight = (int)size.height;
				}
			}
		} catch (Exception ex) {
			log(ex);
		}

		
	}

	@Override
	protected void destroyFfMpeg(boolean careToFinishJob) {
		if (ocvFg != null) {
			ocvFg.release();
		}
	}

	@Override
	protected void finishProcessing() {
		finishedAdding();
		isInQueueProcessed = true;
	}
	
	public OcvFrameGrabber getGrabber() {
		return ocvFg;
	}

	long getLastFrameGrab() {
		return lastFrameGrab;
	}

	@Override
	protected int getNrOfThreads() {
		return 1;
	}
	
	public Semaphore getSema() {
		return grabSema;
	}

	@Override
	protected String getThreadPoolName() {
		return "QpVideoFramesReaderOcvVideoCapture";
	}

	public Object getVideoFile() {
		return videoFile;
	}

	public boolean isForPreview() {
		return forPreview;
	}

	private void openInputFile(Job j) throws Exception {
		videoFile = j.getInputFile().getReadFileName();
		if (new File(videoFile).exists()) {
			try {
				ocvFg = OcvFrameGrabber.getNew(getContext(), videoFile, this);
			} catch (Exception ex) {
				log(ex);
				j.setMustReadPiped(true);
				throw ex;
			}
		}
	}

	private boolean prepareReadFrame() {
		lastFrameGrab = System.currentTimeMillis();
		try {
			// The acquire-then-release acts as a gate: it waits while another holder of the permit
			// pauses reading, then lets go at once. The timestamps mark when the wait began and
			// ended.
			grabSema.acquire();
			grabSema.release();
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			lastFrameGrab = System.currentTimeMillis();
		}
	}
	
	@Override
	protected Object readFrame() throws IOException {

		if (!prepareReadFrame()) {
			return null;
		}
		
		if (ocvFg == null) {
			return null;
		}
		
		// getFrame gives the next frame index, so with endFrame 100 reading stops once the
		// position passes 100; an endFrame of 0 or -1 means no limit.
		if (endFrame > 0 && ocvFg.getFrame() > endFrame) {
			return null;
		}
		
		Mat image = cvt.createMat();
		ocvFg.read(image);
		lastFrameGrab = System.currentTimeMillis();
		
		if (skipFrames > 0) {
			// Skips ahead after each read: with skipFrames 2, reading frame 10 leaves the position
			// at 11, and the seek to 13 drops frames 11 and 12.
			ocvFg.seek(ocvFg.getFrame()+skipFrames);
		}
		
		if (cvt.isEmpty(image)) {
			cvt.release(image);
			return null;
		}
		
		// The captured Mat is replaced by a resized copy and released, so the caller gets a single
		// Mat to own.
		if (imageWidth > 0 && imageHeight > 0 && (image.width() != imageWidth || image.height() != imageHeight)) {
			Mat resized = cvt.resize(image, new Size(imageWidth, imageHeight));
			cvt.release(image);
			image = resized;
		}

		return image;
		
	}

	public void setImageSize(int w, int h) {
		imageWidth = w;
		imageHeight = h;
	}

	public void setSeekFrame(int startFrameNumber, int endFrameNumber) {
		endFrame = endFrameNumber;
		seekFrame = startFrameNumber;
		// Negative starts clamp to 0; for example, -5 seeks to frame 0.
		seekFrame = Math.max(0, seekFrame);
		if (null != ocvFg) {
			ocvFg.seek(seekFrame);
		}
	}
	
	public void setSkipFrames(int sf) {
		skipFrames = sf;
	}

}
