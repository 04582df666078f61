package org.op.video.processor;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.opencv.CvContextOwner;
import org.op.tools.fx.animate.IFrameHandler;
import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.AnimatorFactory;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * The frames of a photo job's animation preset (JobPartAnimate), played as the icon editor's
 * preview plays it, on the filtered photo, with fixed time steps at the output frame rate. Each
 * frame is brought to the size the writer expects.
 */
public class ImageAnimationFrameGenerator extends CvContextOwner implements IFrameGenerator, IFrameHandler {

	private final Job job;
	private final VideoFrameResizer resizer;
	private final Size frameSize;
	private OrderedQueue queue = null;
	private int index = 0;

	public ImageAnimationFrameGenerator(Job job) {
		super(job.getContext());
		this.job = job;
		resizer = new VideoFrameResizer(getContext());
		frameSize = resizer.getActualSize(job);
	}

	/**
	 * The animation starts on the FX thread at the first call.
	 */
	@Override
	public synchronized OrderedQueue getQueue() {
		if (queue == null) {
			queue = new OrderedQueue(getContext(), -1);
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					animate();
				}
			});
		}
		return queue;
	}

	private void animate() {
		try {
			Image2Process i2p = new ImageReader().read(job);
			new ImageFilterer(getContext(), job.getFilters(false)).filter(i2p);
			ImageView iv = new ImageView(FxCvTools.getInstance(getContext()).getImage(i2p.getMat()));
			cvt.release(i2p.getMat());
			iv.setFitWidth(frameSize.width);
			iv.setFitHeight(frameSize.height);
			JobPartAnimate jpa = job.getJobParts().getAnimate();
			ImageAnimator animator = AnimatorFactory.getAnimator(getContext(), jpa.getPresetName(), jpa.isExtendCanvas(), true, iv);
			animator.animate(iv, this, null, true, null, job.getOutputSettings().getEffectiveOutFps(), true, jpa.getSpeed());
		} catch (Exception ex) {
			log(ex);
			finish();
		}
	}

	@Override
	public void handle(Image img) {
		try {
			Mat frame = FxCvTools.getInstance(getContext()).getMat(img, true);
			Mat sized = resizer.resize(job, frame, frameSize);
			if (sized != frame) {
				cvt.release(frame);
			}
			queue.add(new Image2Process(index, index, sized, job));
			index++;
		} catch (Exception ex) {
			log(ex);
		}
	}

	@Override
	public void finish() {
		queue.finishedAdding();
	}
}
