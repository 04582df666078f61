/*
 * Builds the job's video thumbnails on a background thread, borrowing the reader's grabber
 * whenever the reader has not grabbed for WAIT_IDLE_START_TN ms. grabTn takes the reader's
 * semaphore and saves the reader's requested size and the grabber's size and frame position. It
 * shrinks output to thumbnail size, then repeatedly grabs one frame and skips ahead by the job's
 * step while the reader stays idle. Afterwards it restores size and position before releasing the
 * semaphore, so the reader continues where it stopped. The thread stops on cancellation or once
 * reading is marked finished.
 */
package org.op.video.processor.ffmpeg.jcv;

import java.awt.image.BufferedImage;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.op.opencv.CvTools;
import org.op.tools.app.ContextOwner;
import org.op.video.job.Job;
import org.opencv.core.Mat;

/**
 * Extracts video thumbnails with the shared grabber while the frame reader
 * is idle.
 */
class QpVideoFramesReaderJcvTnExtract extends ContextOwner {
	final QpVideoFramesReaderJcv qpGrab;
	private final Java2DFrameConverter converter = new Java2DFrameConverter();
	/**
	 * Idle threshold in milliseconds; the thread polls at half this interval, 1000 ms.
	 */
	private long WAIT_IDLE_START_TN = 2000;
	private boolean finishedReading = false;
	private final Job job;
	/**
	 * Stay -1 until the first grabTn saves the state.
	 */
	int savedImgH = -1, savedImgW = -1, savedFrameNr = -1;
	private int savedGrabberH = -1, savedGrabberW = -1;
	final int tnWidth = 128;
	int tnHeight = 100;

	public QpVideoFramesReaderJcvTnExtract(final Job job,
			final QpVideoFramesReaderJcv qpGrab) {
		super(qpGrab.getContext());
		this.qpGrab = qpGrab;
		this.job = job;
		init();
	}

	/**
	 * Uses the same 128 as tnWidth, then rounds the height down to an even number: for example, 75
	 * becomes 74.
	 */
	private int getTnHeight() {
		final double aspect = job.getOriginalSize().width
				/ job.getOriginalSize().height;
		int height = (int) (128 / aspect);
		height = ((height / 2) * 2);
		return height;
	}

	private void grabTn() {
		try {
			// While held, the reader's prepareReadFrame blocks, so the two never grab at the same
			// time.
			qpGrab.getSema().acquire();
			saveGrabberState();
			final FFmpegFrameGrabberLqd grabber = qpGrab.getGrabber();
			grabber.setImageHeight(tnHeight);
			grabber.setImageWidth(tnWidth);
			final int framesSkipInt = job.getVideoThumbnails().getFramesSkipInt();
			// If the starting seek fails, finishedReading is set and the loop is skipped.
			finishedReading = !seek(job.getVideoThumbnails().getVideoSeekFrameNr());
			// The reader stamps lastFrameGrab before it blocks on the semaphore, so the idle check
			// turns false and the loop yields the grabber after the current frame.
			while (isPreviewGrabberIdle() && !isPreviewGrabberCancelled() && !finishedReading) {
				final Frame f = grabber.grabImage();
				BufferedImage image = null;
				// A null frame, or one without an image, marks the end; handleGrabebTn ignores the
				// null image.
				if (f != null && f.image != null) {
					image = converter.convert(f);
				} else {
					finishedReading = true;
				}
				handleGrabebTn(image);

				// For example, from frame 250 with a skip of 50, the next seek goes to frame 300.
				final int skipto = grabber.getFrameNumber() + framesSkipInt;
				finishedReading = finishedReading || !seek(skipto);
				if (finishedReading) {
					job.getVideoThumbnails().setFinished(true);
				}
			}
		} catch (Exception e) {
			log(e);
		} finally {
			// Runs even after an exception, so the reader gets its size and position back before
			// the permit is released.
			restoreGrabberState();
			qpGrab.getSema().release();
		}
	}

	/**
	 * Converts the image to an OpenCV Mat and appends it to the job's thumbnails.
	 */
	protected void handleGrabebTn(BufferedImage image) {
		if (image != null) {
			final Mat m = CvTools.getInstance(getContext()).getMat(image);
			job.getVideoThumbnails().addTn(m);
		}

	}

	/**
	 * Stored thumbnails are loaded first; tnHeight is computed and the thread started only if more
	 * are still required.
	 */
	private final void init() {
		if (job != null) {
			job.getVideoThumbnails().load();
			if (job.getVideoThumbnails().isRequired()) {
				tnHeight = getTnHeight();
				startTnThread();
			}
		}
	}

	private boolean isPreviewGrabberCancelled() {
		return qpGrab.isCancelled();
	}

	private boolean isPreviewGrabberIdle() {
		return (System.currentTimeMillis() - qpGrab.getLastFrameGrab()) >= WAIT_IDLE_START_TN;
	}

	private void restoreGrabberState() {
		// If the reader never set a size (-1), the grabber's own previous size is restored.
		if (savedImgW >= 0 && savedImgH >= 0) {
			qpGrab.setImageSize(savedImgW, savedImgH);
		} else {
			qpGrab.getGrabber().setImageWidth(savedGrabberW);
			qpGrab.getGrabber().setImageHeight(savedGrabberH);
		}
		// The position is restored only if a frame number was saved.
		if (savedFrameNr >= 0) {
			seek(savedFrameNr);
		}
	}

	private void saveGrabberState() {
		FFmpegFrameGrabberLqd grabber = qpGrab.getGrabber();
		savedImgH = qpGrab.getImageHeight();
		savedImgW = qpGrab.getImageWidth();
		savedFrameNr = grabber.getFrameNumber();
		savedGrabberW = grabber.getImageWidth();
		savedGrabberH = grabber.getImageHeight();
	}

	/**
	 * Flushes before seeking; a failure is logged and reported as false, which grabTn treats as
	 * the end of reading.
	 */
	private boolean seek(int frameNumber) {
		try {
			qpGrab.getGrabber().flush();
			qpGrab.getGrabber().setFrameNumber(frameNumber);
			return true;
		} catch (Exception ex) {
			log(ex);
			return false;
		}
	}

	/**
	 * grabTn returns as soon as the reader becomes active; the loop then sleeps until the reader
	 * has been idle long enough, and exits on cancellation or once reading is finished.
	 */
	private void startTnThread() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!qpGrab.isCancelled() && !finishedReading) {
					if (isPreviewGrabberIdle()) {
						grabTn();
					} else {
						getContext().getTools().threadTools
								.sleep((int) (WAIT_IDLE_START_TN / 2));
					}
				}
			}
		});
		t.start();

	}
}
