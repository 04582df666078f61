/*
 * Reads frames with a javacv grabber rather than a piped ffmpeg process, and is used only for jobs
 * that canProcess accepts. createFfMpeg opens or reuses the grabber and applies the size and seek
 * position; readFrame grabs one image per call and converts it to a BufferedImage. Before each
 * grab, readFrame waits on grabSema, which the thumbnail extractor holds while it borrows the
 * grabber, and it stamps lastFrameGrab so the extractor can tell when reading is idle.
 * destroyFfMpeg is empty, so the grabber outlives the reader and the factory can hand it to the
 * next reader of the same file.
 */
package org.op.video.processor.ffmpeg.jcv;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;

public class QpVideoFramesReaderJcv extends QpVideoFramesReader {

	public static boolean canProcess(final Job j) {
		// Needs the javacv library, a job that need not be read piped, shake disabled and
		// non-interlaced input.
		return (JcvLib.IS_AVAILABLE && j != null && !j.isMustReadPiped() && !j
				.getJobParts().getShake().isEnabled() && !j.isInterlaced());
	}

	private FFmpegFrameGrabberLqd grabber = null;
	private final Java2DFrameConverter converter = new Java2DFrameConverter();
	private final String videoFile;
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Starts at Long.MAX_VALUE, so now minus this value is hugely negative and the extractor
	 * treats the reader as busy until the first read stamps a real time.
	 */
	private volatile long lastFrameGrab = Long.MAX_VALUE;

	/**
	 * One permit: whoever holds it owns the grabber.
	 */
	private final Semaphore grabSema = new Semaphore(1);

	QpVideoFramesReaderJcv(final Job j, final FFmpegFrameGrabberLqd reusedGrabber)
			throws Exception {
		super(j, new String[] {}, new String[] {}, "grab", 0);
		log("new QpVideoFramesReaderJcv(" + j + ", " + reusedGrabber + ")");
		videoFile = j.getInputFile().getReadFileName();
		grabber = reusedGrabber;
		// The extractor keeps a reference to this reader and starts its own thread only if the job
		// still needs thumbnails.
		new QpVideoFramesReaderJcvTnExtract(j, this);
	}

	@Override
	protected void createFfMpeg(final Job j, final CutSection cs) {
		// A started, reused grabber keeps its stream; only size and seek position are reapplied.
		// Otherwise the cut section's start frame replaces seekFrame, the size is set before start
		// and the seek after it (a seek before start is lost). If that fails, grabber ends up null.
		if (grabber != null && grabber.isStarted()) {
			setImageSize(imageWidth, imageHeight);
			setSeekFrame(seekFrame);
		} else {
			try {
				grabber = new FFmpegFrameGrabberLqd(j.getContext(), videoFile);
				if (cs != null) {
					seekFrame = cs.getStartFrame();
				}

				setImageSize(imageWidth, imageHeight);

				grabber.start();

				setSeekFrame(seekFrame);
			} catch (Exception ex) {
				log(ex);
				grabber = null;
			}
		}

	}

	@Override
	protected void destroyFfMpeg(final boolean careToFinishJob) {
	}

	FFmpegFrameGrabberLqd getGrabber() {
		return grabber;
	}

	int getImageHeight() {
		return imageHeight;
	}

	int getImageWidth() {
		return imageWidth;
	}

	long getLastFrameGrab() {
		return lastFrameGrab;
	}

	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	Semaphore getSema() {
		return grabSema;
	}

	@Override
	protected String getThreadPoolName() {
		return "QpVideoFramesGrabber";
	}

	String getVideoFile() {
		return videoFile;
	}

	// Waits until the thumbnail extractor releases the grabber.
	private boolean prepareReadFrame() {
		// Stamping before and after the wait keeps the idle check false while the reader is
		// blocked, so the extractor's grab loop stops and hands the grabber back.
		lastFrameGrab = System.currentTimeMillis();
		try {
			// The permit is released at once, so the reader does not hold it while grabbing; it
			// only waits for the extractor to finish. An interrupt returns false, and readFrame
			// then returns null.
			grabSema.acquire();
			grabSema.release();
			return true;
		} catch (final Exception ex) {
			return false;
		} finally {
			lastFrameGrab = System.currentTimeMillis();
		}
	}

	@Override
	protected Object readFrame() throws IOException {
		if (!prepareReadFrame())
			return null;

		Frame frame;
		try {
			frame = grabber.grabImage();
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		// A null frame from grabImage gives a null result rather than an exception.
		if (null != frame) {
			return converter.convert(frame);
		} else {
			return null;
		}
	}

	/**
	 * The requested size is always stored, but it reaches the grabber only when both values are
	 * positive; the -1 defaults leave the grabber at its own size.
	 */
	public void setImageSize(final int w, final int h) {
		imageWidth = w;
		imageHeight = h;
		if (grabber != null && imageWidth > 0 && imageHeight > 0)
			grabber.setImageSize(imageWidth, imageHeight);
	}

	public void setSeekFrame(final int frameNumber) {
		seekFrame = frameNumber;
		// A negative request is clamped, so -5 seeks to 0.
		seekFrame = Math.max(0, seekFrame);
		if (grabber != null) {
			try {
				grabber.flush();
				grabber.setFrameNumber(seekFrame);
			} catch (Exception ex) {
				// A failed seek is retried once at frame 0; a failure at 0 ends the recursion.
				if (seekFrame != 0)
					setSeekFrame(0);
			}
		}
	}

}
