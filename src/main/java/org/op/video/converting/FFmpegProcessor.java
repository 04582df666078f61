/*
 * Runs one ffmpeg process and blocks the caller until ffmpeg's error stream has been fully read.
 * process() takes a single-permit semaphore, lets the subclass prepare ffmpeg in initFfMpeg, and
 * starts it. It then waits on the same semaphore, which is released when the stream reader reports
 * the end of input or when starting fails. Error lines and frame numbers parsed from that stream
 * are passed to the public observer lists.
 */
package org.op.video.converting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.execute.FfmpegStreamProcessorError;

public abstract class FFmpegProcessor extends ContextOwner {

	public final List<Delegs.IntObserver> obsFrameNumber = new ArrayList<>();
	public final List<Delegs.ExceptionObserver> obsException = new ArrayList<>();
	protected FfMpegExecutor ffmpeg;

	public FFmpegProcessor(IContext ctx) {
		super(ctx);
	}

	/**
	 * One permit, held from the start of process() until handleProcessingFinished releases it; it
	 * also makes a second process() call wait for the first one to finish.
	 */
	Semaphore processSema = new Semaphore(1);

	/**
	 * Works only once ffmpeg has been assigned, because the field starts as null.
	 */
	public void cancel() {
		ffmpeg.destroy(false);
	}

	protected void handleProcessingFinished() {
		processSema.release();
	}

	protected abstract void initFfMpeg();

	public void process() {
		// Takes the permit here so that the second acquire in waitForSema blocks until processing
		// finishes.
		getContext().getTools().semaTools.acquire(processSema);
		initFfMpeg();
		startFfMpeg();
		waitForSema();
	}

	protected void startFfMpeg() {
		try {
			// The error stream is read by a processor started here, after its observers are added, so
			// a quick ffmpeg cannot end the stream before observerReadEnd is there.
			ffmpeg.execute(false, "FFProc");
			FfmpegStreamProcessorError errProc = new FfmpegStreamProcessorError(getContext(), ffmpeg.getErrorStream(), "FFProc", null, null);
			errProc.observerErrors.add(new Delegs.StringObserver() {

				@Override
				public void invoke(String str) {
					triggerFfmpegError(str);
				}
			});
			errProc.observerReadEnd.add(new Delegs.VoidObserver() {
				
				@Override
				public void invoke() {
					handleProcessingFinished();
				}
			});
			errProc.observerFrameNumber.add(new Delegs.IntObserver() {
				
				@Override
				public void invoke(int n) {
					triggerFrameNumber(n);
				}
			});
			errProc.start();
		} catch (IOException e) {
			// Releases the permit on a failed start, because no read-end event will come and
			// waitForSema would otherwise block forever.
			log(e);
			handleProcessingFinished();
		}
	}

	protected void triggerFfmpegError(String str) {
		// String.valueOf turns a null message into the text "null" rather than failing.
		Exception e = new Exception(String.valueOf(str));
		for (Delegs.ExceptionObserver obs : this.obsException) {
			obs.invoke(e);
		}
	}

	protected void triggerFrameNumber(int n) {
		for (Delegs.IntObserver obs : obsFrameNumber) {
			obs.invoke(n);
		}
	}

	private void waitForSema() {
		// Blocks until the permit is freed, then returns it at once so a later process() call can
		// take it.
		getContext().getTools().semaTools.acquire(processSema);
		processSema.release();
	}

}
