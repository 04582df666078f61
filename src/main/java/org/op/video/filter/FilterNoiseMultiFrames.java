package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

/**
 * Denoise the queued images with a FilterDenoise of the given strength
 * 
 */
public class FilterNoiseMultiFrames extends QueueProcessor {
	/**
	 * the temporal denoiser... it is created later
	 */
	private FilterDenoise denoiser;
	private double strength = 0.;
	private final String device;
	private volatile boolean isDenoiseRequired = false;
	
	protected final CvTools cvt = CvTools.getInstance(getContext());

	/**
	 * It assumes that the denoiseSTrength is >0
	 * 
	 * @param inQ
	 * @param denoiseStrength
	 * @param denoiseDevice
	 */
	public FilterNoiseMultiFrames(IContext ctx, OrderedQueue inQ,
			double denoiseStrength, String denoiseDevice) {
		super(ctx, inQ);
		
		strength = denoiseStrength;
		device = denoiseDevice;
		createDenoiser();
	}

	private void createDenoiser() {
		denoiser = new FilterDenoiseSingleCpu(getContext(), strength);
	}

	@Override
	protected void finishProcessing() {
		// nothing
	}

	@Override
	protected int getNrOfThreads() {
		// A single worker thread means the one shared denoiser, and the strength set on it, is
		// used by one element at a time.
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	public boolean isDenoiseRequired() {
		return isDenoiseRequired;
	}

	public boolean isInQueueProcessed() {
		return isInQueueProcessed;
	}

	@Override
	protected Throwable process(QueueElement element) {
		Image2Process i2p = (Image2Process) element;
		JobPartNoise jpn = i2p.getJobParts().getNoise();
		// Overwritten for every element, so it reflects the latest image processed; volatile lets
		// other threads read it through isDenoiseRequired().
		isDenoiseRequired = jpn.isEnabled();

		if (!isDenoiseRequired) {
			// Disabled images are still forwarded, so every frame reaches the output queue.
			addToOutQueue(i2p);
			return null;
		}

		// The strength of each image's job part replaces the value given to the constructor.
		denoiser.setStrength(jpn.getStrength());
		denoiser.denoise(i2p);
		// if the denoiser is sync the i2p is put in the output queue here,
		// else the device (e.g. the GPU) does that
		if (!denoiser.isAsync())
			addToOutQueue(i2p);

		return null;
	}
}
