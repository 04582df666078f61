/*
 * Converts processed frames for output on two threads. A frame that must be written at least once
 * gets the error image in place of an empty Mat, is resized to the codec's fixed output size, and
 * is then either encoded to bytes stored under the "bytebuffer" meta key or kept as the resized
 * Mat. A frame with a repeat count below 1 has its Mat released but is still passed downstream.
 */
package org.op.video.processor.ffmpeg;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.job.codec.IFrameEncoder;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.Image2Process;
import org.op.video.processor.VideoFrameResizer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class QpVideoFramesWriteConverter extends CvQueueProcessor {

	/**
	 * key name
	 */
	static final String BYTEBUFFER = "bytebuffer";
	private final OutputCodecVideo outCodec;

	/**
	 * Set to null by disableResizing, after which frames keep the size they arrived with.
	 */
	VideoFrameResizer resizer = new VideoFrameResizer(getContext());

	public QpVideoFramesWriteConverter(OrderedQueue inQ, Job j) {
		super(j.getContext(), inQ);
		this.outCodec = (OutputCodecVideo) j.getOutputSettings().getOutCodec();
	}

	/**
	 * The explicit codec is used in place of the job's output codec.
	 */
	public QpVideoFramesWriteConverter(OrderedQueue inQ, Job j, OutputCodecVideo explicitCodec) {
		super(j.getContext(), inQ);
		this.outCodec = explicitCodec;
	}

	@Override public void begin() {
		super.begin();
	}

	public void disableResizing() {
		resizer = null;
	}

	@Override protected void finishProcessing() {
	}

	@Override protected int getNrOfThreads() {
		return 2;
	}

	@Override protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override protected Throwable process(QueueElement element) {

		try {
			Image2Process i2p = (Image2Process) element;
			int writeCount = i2p.getOutputMultiplyCount();
			if (writeCount >= 1) {
				Mat imageMat = i2p.getMat();
				if (cvt.isEmpty(imageMat)) {
					imageMat = cvt.clone(CvTools.IMGPROCERR);
					i2p.setMat(imageMat);
				}

				Job job = i2p.getJob();
				Size resizeSize = job.getOutputSettings().getOutSizeFixedForCodec(outCodec);
				if (resizer != null) {
					imageMat = resizer.resize(job, imageMat, resizeSize);
				}

				IFrameEncoder frameEncoder = outCodec.getFrameEncoder();
				if (null != frameEncoder) {
					// Once the bytes are stored, the Mat is released, so later stages see only the
					// byte buffer.
					byte[] imageDataByteBuffer = frameEncoder.getData(getContext(), imageMat);
					i2p.setMeta(BYTEBUFFER, imageDataByteBuffer);
					cvt.release(imageMat);
				} else {
					i2p.setMat(imageMat);
				}
			} else {
				cvt.release(i2p.getMat());
			}

			addToOutQueue(i2p);

			return null;
		} catch (Exception e) {
			return e;
		}
	}

}
