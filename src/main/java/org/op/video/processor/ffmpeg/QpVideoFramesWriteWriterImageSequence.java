/*
 * Writes each frame as image files through the OutputCodecVideoAsFrames of every output pipe,
 * without starting ffmpeg, because initFfmpeg is empty. Each frame is written as many times as its
 * repeat count, and framesCntTotal advances once per repeat. The names of the written files are
 * collected and given to the codec's postProcess.
 */
package org.op.video.processor.ffmpeg;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputCodecVideoAsFrames;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class QpVideoFramesWriteWriterImageSequence extends QpVideoFramesWriteWriter {

	public QpVideoFramesWriteWriterImageSequence(OrderedQueue imgFilterInQ, Job j, Size frameSize, boolean overwriteIfExists) {
		super(imgFilterInQ, j, frameSize, overwriteIfExists);
	}

	/**
	 * One thread, so framesCntTotal and the unsynchronized writtenFiles list are only touched by
	 * one worker.
	 */
	@Override protected int getNrOfThreads() {
		return 1;
	}

	@Override protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override protected void initFfmpeg() {
	}

	List<String> writtenFiles = new ArrayList<String>();

	@Override protected void postProcess(OutputCodecVideo outCodec) {
		if (outCodec instanceof OutputCodecVideoAsFrames) {
			OutputCodecVideoAsFrames ocvf = (OutputCodecVideoAsFrames) outCodec;
			ocvf.postProcess(writtenFiles, j);
		}
	}

	@Override protected Throwable process(QueueElement element) {
		try {

			Image2Process i2p = (Image2Process) element;
			// With a repeat count of 3 and two pipes, six files are written and the counter rises
			// by 3, and the pipes share the counter value at each repeat.
			for (int i = 0; i < i2p.getOutputMultiplyCount(); i++) {
				for (OutPipe op : this.outPipes) {
					OutputCodecVideoAsFrames ocvf = (OutputCodecVideoAsFrames) op.outCodec;
					String writtenFile = ocvf.write(i2p.getJob(), i2p.getMat(), false, framesCntTotal);
					writtenFiles.add(writtenFile);
				}
				framesCntTotal++;
			}
			// Released after all writes; a frame with a repeat count of 0 writes nothing but is
			// still released.
			cvt.release(i2p.getMat());
			return null;
		} catch (Exception ex) {
			log(ex);
			return ex;
		}
	}

}
