/*
 * Extends the javacv FFmpegFrameGrabber so that start, restart, flush, the grab methods, the
 * timestamp and frame seeks and the size changes shown here each run inside one lock. This lets
 * the frame reader and the thumbnail extractor use one instance from different threads. It records
 * whether start was entered, so flush does nothing before start. setFrameNumber seeks by video
 * frame. setImageSize flushes before changing both dimensions. Debug logging is switched off by
 * the LOG constant.
 */
package org.op.video.processor.ffmpeg.jcv;

import java.util.concurrent.Semaphore;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;

/**
 * FFmpegFrameGrabber that serializes all grabber access through one lock.
 */
public class FFmpegFrameGrabberLqd extends FFmpegFrameGrabber implements
		IContextOwner {

	/**
	 * While false, log() does nothing, so the trace calls around each grabber operation cost only
	 * string building.
	 */
	final static boolean LOG = false;

	/**
	 * The monitor held by each overriding method here; because it is private, code outside this
	 * class cannot join it.
	 */
	private final Object grabberLock = new Object();

	transient IContext ctx;

	private void log(final String str) {
		if (LOG)
			getContext().log(str);
	}

	/**
	 * Set before super.start() runs, so it reads true once start has been entered, even if that
	 * call throws.
	 */
	boolean started = false;

	public FFmpegFrameGrabberLqd(IContext ctx, String file) {
		super(file);
		this.ctx = ctx;
	}

	/**
	 * Stops and then releases under the lock, so no grab can run between the two steps; a failure
	 * is logged, not thrown.
	 */
	public void dispose() {
		synchronized (grabberLock) {
			try {
				this.stop();
				this.release();
			} catch (Exception ex) {
				getContext().log(ex);
			}
		}
	}

	@Override
	public void flush() throws Exception {
		synchronized (grabberLock) {
			// Before start there is no open stream, so flush is skipped.
			if (started) {
				log("grab.flush1");
				super.flush();
				log("grab.flush2");
			}
		}
	}

	@Override
	public IContext getContext() {
		return ctx;
	}

	private final Semaphore sema = new Semaphore(1);

	Semaphore getSema() {
		return sema;
	}

	@Override
	public Frame grab() throws Exception {
		synchronized (grabberLock) {
			log("grab.grab");
			return super.grab();
		}
	}

	@Override
	public Frame grabFrame() throws Exception {
		synchronized (grabberLock) {
			log("grab.grabFrame");
			return super.grabFrame();
		}
	}

	@Override
	public Frame grabImage() throws Exception {
		synchronized (grabberLock) {
			log("grab.grabImage1");
			Frame res = super.grabImage();
			log("grab.grabImage2");
			return res;
		}
	}

	@Override
	public AVPacket grabPacket() throws Exception {
		synchronized (grabberLock) {
			return super.grabPacket();
		}
	}

	@Override
	public Frame grabSamples() throws Exception {
		synchronized (grabberLock) {
			return super.grabSamples();
		}
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void restart() throws Exception {
		synchronized (grabberLock) {
			super.restart();
		}
	}

	@Override
	public void setAspectRatio(double aspectRatio) {
		synchronized (grabberLock) {
			super.setAspectRatio(aspectRatio);
		}
	}

	@Override
	public void setDeinterlace(boolean deinterlace) {
		synchronized (grabberLock) {
			super.setDeinterlace(deinterlace);
		}
	}

	/**
	 * Seeks by video frames: with an audio stream, the plain frame seek lands a few frames early.
	 */
	@Override
	public void setFrameNumber(int frameNumber) throws FrameGrabber.Exception {
		synchronized (grabberLock) {
			super.setVideoFrameNumber(frameNumber);
		}
	}

	/**
	 * Not an override: it flushes first, ignoring any flush failure, then sets width and then
	 * height within one locked step, so no grab sees a half-applied size.
	 */
	public void setImageSize(final int w, final int h) {
		synchronized (grabberLock) {
			log("setImageSize0 " + w + "x" + h);
			try {
				super.flush();
			} catch (Exception ex) {
			}
			log("setImageSize1 " + w + "x" + h);
			super.setImageWidth(w);
			log("setImageSize2 " + w + "x" + h);
			super.setImageHeight(h);
			log("setImageSize3 " + w + "x" + h);
		}
	}

	@Override
	public void setTimestamp(long timestamp) throws Exception {
		synchronized (grabberLock) {
			log("grab.setTimestamp(long)1");
			super.setTimestamp(timestamp);
			log("grab.setTimestamp(long)2");
		}
	}

	@Override
	public void setTimestamp(long timestamp, boolean checkFrame)
			throws Exception {
		synchronized (grabberLock) {
			log("grab.setTimestamp(long,bool)1, check=" + checkFrame);
			super.setTimestamp(timestamp, checkFrame);
			log("grab.setTimestamp(long,bool)2, check=" + checkFrame);
		}
	}

	@Override
	public void setVideoTimestamp(long timestamp) throws Exception {
		synchronized (grabberLock) {
			log("grab.setVideoTimestamp(long)1");
			super.setVideoTimestamp(timestamp);
			log("grab.setVideoTimestamp(long)1");
		}
	}

	@Override
	public void start() throws Exception {
		synchronized (grabberLock) {
			log("grab.start");
			// Set before super.start(), so a concurrent isStarted() may see true while the stream
			// is still opening.
			started = true;
			super.start();
		}
	}
}
