/*
 * Extracts single frames from a job's input file. It tries an uncached OpenCV grabber first, and
 * falls back to a one-frame ffmpeg reader seeked to an offset. The static semaphore lets only one
 * ffmpeg frame read run at a time across all instances.
 */
package org.op.video.processor.ffmpeg.meta;

import java.util.concurrent.Semaphore;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.ocv.OcvFrameGrabber;
import org.opencv.core.Mat;

public class VideoFrameReader {

	static final Semaphore sema = new Semaphore(1);

	final Job job;
	final IContext ctx;


	public VideoFrameReader(Job job) {
		this.job = job;
		ctx = job.getContext();
	}
	
	public Mat getFirstFrame() {
		
		try {
			OcvFrameGrabber grab = OcvFrameGrabber.getNewUncached(ctx, job.getInputFile().getFileName(), null);
			
			Mat m = CvTools.getInstance(ctx).createMat();

			grab.read(m);
			if (CvTools.getInstance(ctx).isEmpty(m)) {
				throw new Exception("Cannot OCV read first frame: '"+job.getInputFile().getFileName()+"'");
			}
			ctx.log("Read first frame: '"+job.getInputFile().getFileName()+"', " +m.width()+"x"+m.height());
			return m;
			
		} catch (Exception ex) {
			ctx.log(ex);
			// Any OpenCV failure, including an empty first frame, falls back to an ffmpeg read at
			// offset 0.
			return getFrame("0");
		}
		
				
	}

	public Mat getFrame(String offset) {
		Image2Process i2p = getFrameI2p(offset);
		if (i2p != null) {
			return i2p.getMat();
		}
		
		return null;
	}
	
	public Image2Process getFrameI2p(String offset) {

		boolean held = false;
		try {


			held = ctx.getTools().semaTools.acquire(sema);
	
			QpVideoFramesReader ffmpegReader = QpVideoFramesReader.getReader(job, new String[] {"-ss", offset}, null, "frameread", 0);
	
			ffmpegReader.setReadFramesLimit(1);
			ffmpegReader.setForceUseOriginalSize(true);
	
			// The permit taken above is handed to the reader, which gives it back through this
			// observer when it finishes.
			ffmpegReader.observersFinished.add(new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					sema.release();
				}
			});
			
			ffmpegReader.begin();
			// From here on the observer owns the release, so the catch block must not release the
			// permit again.
			held = false;
			
			// blocks until the reader has finished
			ctx.getTools().semaTools.acquire(sema);
			sema.release();
			
			// Polls one element; if it is not an Image2Process, which includes null from an empty
			// queue, the method returns null.
			QueueElement poll = ffmpegReader.getOutQueue().poll();
			
			ffmpegReader.cancel();
			
			if (!(poll instanceof Image2Process)) {
				return null;
			}
			return (Image2Process) poll;
		} catch (Exception e) {
			if (held) {
				sema.release();
			}
			ctx.log(e);
		}
		return null;
	}



}
