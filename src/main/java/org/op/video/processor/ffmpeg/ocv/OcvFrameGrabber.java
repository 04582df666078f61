/*
 * Opens a file with OpenCV's VideoCapture on the FFmpeg backend, and guards every capture call
 * with a one-permit semaphore so reads, seeks and release never overlap. getNew keeps one grabber
 * per context and releases the previous one before replacing it; with getNewUncached, the caller
 * must release the grabber. After release, reads return false, frame queries return -1 and seeks
 * do nothing. All creation paths refuse to run on macOS.
 */
package org.op.video.processor.ffmpeg.ocv;

import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

/**
 * Wraps OpenCV VideoCapture and makes it threadsafe
 */
public class OcvFrameGrabber extends ContextOwner {

	final private static SingletonsPerContext<OcvFrameGrabber> GRABBERS = new SingletonsPerContext<>();

	public synchronized static OcvFrameGrabber getNew(IContext ctx, String file, QpVideoFramesReaderOcv parent) throws Exception {
	
		if (ctx.getTools().osTools.isOsMac()) {
			throw new Exception("OcvFrameGrabber not supported on macOS");
		}
		
		OcvFrameGrabber fg = GRABBERS.get(ctx);
		if (fg != null) {
			// Releasing first frees the earlier capture, so readers still holding it get false or
			// -1 from then on.
			fg.release();
		}
		fg = new OcvFrameGrabber(ctx, file, parent);
		GRABBERS.put(ctx, fg);
		return fg;
	}
	
	public synchronized static OcvFrameGrabber getNewUncached(IContext ctx, String file, QpVideoFramesReaderOcv parent) throws Exception {
		if (ctx.getTools().osTools.isOsMac()) {
			throw new Exception("OcvFrameGrabber not supported on macOS");
		}
		return new OcvFrameGrabber(ctx, file, parent);
	}
	
	private final Semaphore ocvSema = new Semaphore(1);

	private final QpVideoFramesReaderOcv parent;
	private final VideoCapture vc;
	private volatile boolean isReleased = false;
	
	private OcvFrameGrabber(IContext ctx, String file, QpVideoFramesReaderOcv parent) throws Exception {
		super(ctx);
		
		if (ctx.getTools().osTools.isOsMac()) {
			throw new Exception("OcvFrameGrabber not supported on macOS");
		}
		
		this.parent = parent;
		vc = new VideoCapture(file, Videoio.CAP_FFMPEG);
		// Requires both an opened capture and a positive frame width; if either fails, the
		// constructor throws.
		if (!vc.isOpened() || vc.get(Videoio.CAP_PROP_FRAME_WIDTH) <= 0) {
			throw new Exception("OpenCV FFmpeg can't open: '"+file+"'");
		}
		
	}
	
	public int getFrame() {
		try {
			ocvSema.acquire();
		} catch (InterruptedException e) {
			// An interrupt while waiting returns -1, the same result as a released grabber.
			return -1;
		}
		try {
			if (isReleased) {
				return -1;
			}
			// CAP_PROP_POS_FRAMES is the 0-based index of the next frame to be read.
			return (int) vc.get(Videoio.CAP_PROP_POS_FRAMES);
		} finally {
			ocvSema.release();
		}
	}
	
	public boolean read(Mat image) {
		try {
			ocvSema.acquire();
		} catch (InterruptedException e) {
			return false;
		}
		try {
			if (isReleased) {
				return false;
			}
			return vc.read(image);
		} finally {
			ocvSema.release();
		}
		
	}
	
	/**
	 * Can be called repeatedly. Waits for the lock even if interrupted, so the capture is always
	 * freed; all later calls become no-ops.
	 */
	public void release() {
		try {
			ocvSema.acquireUninterruptibly();
			if (!isReleased) {
				vc.release();
			}
		} finally {
			isReleased = true;
			ocvSema.release();
		}
	}

	public void seek(int frame) {
		try {
			ocvSema.acquire();
		} catch (InterruptedException e) {
			// An interrupted seek is dropped silently.
			return;
		}
		try {
			if (!isReleased) {
				vc.set(Videoio.CAP_PROP_POS_FRAMES, frame);
			}
		} finally {
			ocvSema.release();
		}
	}
	

}
