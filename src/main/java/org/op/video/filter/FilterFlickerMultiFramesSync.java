package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * A filter that filters flicker in images.
 * <br>
 * <br>
 * Usage: The process(QueueElement) method is called for every image in the videopipe. 
 * The filter works delayed: So, a defined amount in frames are kept in queue. When the amount of
 * stored frames reaches 2*window+1, then the filter is applied on frame at queueindex window, and
 * the oldest frame is removed from queue. 
 * When more frames are added than 2*window+1 the first is removed. Even the filter is 
 * disabled. If the filter is disabled in-between, the queue contents is moved to outQueue.
 * <br>
 * <br>
 * Logic:<br>
 * 1. Calculate the brightness for every pixel on the frame.<br>
 * 2. compare the brightness at every pixel of the current frame with the brightness of the frames 
 * in the queue. Count every time when a value is similar. This is done in 
 * {@link #countThreshold(Mat, Mat, int, Mat)}.<br>
 * 3. The difference between the current brightness and the mean of the similar values is 
 * subtracted from the frame.
 */
@Deprecated
public class FilterFlickerMultiFramesSync extends QueueProcessor {

	/**
	 * Meta key of the quarter-size gray image that each queued frame carries.
	 */
	private static final String META_GRAY = "flickergray";

	/**
	 * Frames waiting for their window, oldest first. After enqueue it holds at most 2*window+1
	 * frames.
	 */
	CopyOnWriteArrayList<Image2Process> i2pQueue = new CopyOnWriteArrayList<Image2Process>();

	protected int window = -1;

	protected boolean isUpdateJpsEveryTime = false;
	
	/**
	 * Internal flag to store whether the last processed frame had Deflicker enabled.
	 * <br>
	 * <br>
	 * Initialized {@code false}
	 */
	protected boolean isFiltering = false;

	/**
	 * Counts down from window after filtering is switched on. Frames arriving while it is positive
	 * return without being forwarded and stay in i2pQueue.
	 */
	private int framesToSkipBeforeFiltering = 0;

	protected final CvTools cvt = CvTools.getInstance(getContext());

	public FilterFlickerMultiFramesSync(IContext ctx, OrderedQueue inQ) {
		super(ctx, inQ);
	}

	/**
	 * Push the element to the out queue
	 * 
	 * @param elem the element to push
	 */
	@Override
	public boolean addToOutQueue(QueueElement elem) {
		return super.addToOutQueue(elem);
	}

	private void addVChannelToMeta(Image2Process i2p) {
		Mat m = i2p.getMat();
		// Frames are compared on gray values, but the correction is later subtracted from the HSV
		// V channel.
		Mat gray = cvt.convertColorMode(m, Imgproc.COLOR_RGB2GRAY);
		/**
		 * reduce to 25% in order to carry just a lower amount of data. TODO: maybe this
		 * image could be resized more agressive to 640x360
		 */
		Mat gray2 = cvt.resize(gray, new Size(m.width() / 4, m.height() / 4));
		cvt.release(gray);
		i2p.setMeta(META_GRAY, gray2);
	}

	/**
	 * cancel the deflickerprocessor. This may be called when file processing is
	 * cancelled.
	 */
	@Override
	public void cancel(Exception cause) {
		i2pQueue.clear();
		super.cancel(cause);
	}

	

	/**
	 * Counts how often a pixel is similar to the pixel on the same x/y coordinate as currently evaluated
	 */
  public void countThreshold(Mat lumaImg, Mat curLumaImg, int thresh, Mat count) {
    Mat diff = cvt.createMat(lumaImg.size(), CvType.CV_8UC1);
    Mat mask = cvt.createMat(lumaImg.size(), CvType.CV_8UC1);
    // The +1 makes an unchanged pixel count. Example with thresh 10: a difference of 0 becomes 1
    // and counts, 9 becomes 10 and counts, 10 becomes 11 and is zeroed.
    Core.absdiff(lumaImg, curLumaImg, diff);
    Core.add(diff, new Scalar(1), diff);
    diff.convertTo(diff, CvType.CV_8U);
    Imgproc.threshold(diff, mask, thresh, 255.0, Imgproc.THRESH_TOZERO_INV);
    // x/x is 1, and OpenCV returns 0 for division by 0, so the mask holds only 0 and 1.
    Core.divide(mask, mask, mask); // scale to 1.0 for every pixel that is below threshold
    mask.convertTo(mask, CvType.CV_32FC1);
    Core.add(mask, count, count);
    // Zeroes non-similar pixels of lumaImg so the caller's sum holds only similar values.
    Core.multiply(mask, lumaImg, lumaImg);

    // release
    cvt.release(mask);
    cvt.release(diff);
  }
  
	private void deflicker() {
	  
		// With the queue full, the middle frame (index window) is filtered and forwarded, and the
		// oldest frame is removed from the queue.
		if (i2pQueue.size() >= (2 * window + 1)) {
			Image2Process i2p = i2pQueue.get(window);
			innerProcess(i2p);
			poll();
		}
	}

	/**
	 * Add the image to the local queue. Also extract the gray representation of the
	 * mat for the filter and save it to META data.
	 * 
	 * @param i2p to add to queue with gray mat
	 */
	private void enqueue(Image2Process i2p) {
		i2pQueue.add(i2p);
		addVChannelToMeta(i2p);
		// Keeps the queue at 2*window+1. The oldest frame is removed here without being forwarded.
		if (i2pQueue.size() > (2 * window + 1)) {
			poll();
		}
	}

	@Override
	protected void finishProcessing() {
	}

	/**
	 * Dequeue (poll) all i2p from queue and transmit to out queue
	 */
	private void flushQueue() {
		System.out.print("flush: ");
		// The oldest entries, already forwarded, are removed: window frames, and the frames still
		// to be skipped. All others, including the current frame, go to the out queue in order.
		for (int i = 0; i < window + framesToSkipBeforeFiltering; i++)
			poll();
		framesToSkipBeforeFiltering = 0;
		while (i2pQueue.size() > 0) {
			Image2Process poll = poll();
			System.out.print(" "+poll.getIndex());
			addToOutQueue(poll);
		}
		System.out.println("");
	}

	@Override
	protected int getNrOfThreads() {
	  return 1;
	}
	
	@Override
  protected String getThreadPoolName() {
    return getClass().getName();
  }

	/**
	 * Represent frames currently required for filter in an array for easier access
	 */
	private Mat[] getVChanArr() {
		if (i2pQueue.size() != window*2+1) {
		  int counter=1;
		  counter++;
		}
		// Requires at least 2*window+1 queued frames, otherwise get throws. deflicker only calls
		// this when that holds.
		Mat[] vChanArr = new Mat[window * 2 + 1];
		for (int i = 0; i < vChanArr.length; i++) {
			vChanArr[i] = (Mat) i2pQueue.get(i).getMeta(META_GRAY);
		}
		return vChanArr;
	}
	
	

	/**
	 * Applies the deflicker filter to a frame, using the luma data of the frames in the window.
	 * 
	 * @param i2p the frame to process
	 */
	private synchronized void innerProcess(Image2Process i2p) {
		// Frames with output count 0, or arriving while filtering is off, are forwarded unchanged.
		if (i2p.getOutputMultiplyCount() < 1) {
			addToOutQueue(i2p);
			return;
		}

		if (!isFiltering) {
			addToOutQueue(i2p);
			return;
		}
		long startTime=System.currentTimeMillis();
		System.out.print("++");
		Mat[] vChanArr = getVChanArr();
		JobPartFlicker jpFlicker = i2p.getJobParts().getFlicker();
		int threshold = jpFlicker.getThreshold();
		Mat curLumaImg = cvt.clone(vChanArr[window]);
		curLumaImg.convertTo(curLumaImg, CvType.CV_32FC1);
		Mat count = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
		count.setTo(new Scalar(0));
		Mat sumLuma = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
		sumLuma.setTo(new Scalar(0));

		for (int i = 0; i < vChanArr.length; i++) {
			Mat lumaImg = cvt.clone(vChanArr[i]);
			lumaImg.convertTo(lumaImg, CvType.CV_32FC1);
			countThreshold(lumaImg, curLumaImg, threshold, count);
			Core.add(sumLuma, lumaImg, sumLuma);
			cvt.release(lumaImg);
		}
		// Mean of the similar values. Where count is 0, OpenCV's divide yields 0.
		Core.divide(sumLuma, count, sumLuma);
		Mat diffLuma = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
		Core.subtract(curLumaImg, sumLuma, diffLuma);
		// count becomes a 0/1 mask, so pixels with no similar frame are not corrected.
		Core.divide(count, count, count);
		Core.multiply(diffLuma, count, diffLuma);
		// Scaled up to frame size. The blur hides the nearest-neighbour blocks.
		Imgproc.resize(diffLuma, diffLuma, i2p.getMat().size(), 0.0, 0.0, Imgproc.INTER_NEAREST);
		Imgproc.blur(diffLuma, diffLuma, new Size(9, 9)); // smoothen the transitions

		// apply illumination difference from input image to local image
		Mat hsvMat = cvt.createMat();
		hsvMat = cvt.convertColorMode(i2p.getMat(), Imgproc.COLOR_BGR2HSV);
		List<Mat> hsvChannels = new ArrayList<>();
		Core.split(hsvMat, hsvChannels);
		Mat vChannel = hsvChannels.get(2);
		vChannel.convertTo(vChannel, CvType.CV_32FC1);
		Core.subtract(vChannel, diffLuma, vChannel);
		// Converting to 8 bit saturates, so results clip to 0..255.
		vChannel.convertTo(vChannel, CvType.CV_8UC1);

		// convert back to BGR image
		Core.merge(hsvChannels, hsvMat);
		Mat rgbMat = cvt.convertColorMode(hsvMat, Imgproc.COLOR_HSV2BGR);
		rgbMat.copyTo(i2p.getMat());

		// release
		cvt.release(rgbMat);
		cvt.release(hsvMat);
		cvt.release(sumLuma);
		cvt.release(diffLuma);
		cvt.release(curLumaImg);
		cvt.release(count);
		cvt.release(hsvChannels);

		addToOutQueue(i2p);
		long endTime=System.currentTimeMillis();
		i2p.setComputingTime(FilterFlicker.COMPUTINGTIME, endTime-startTime);
	}

	public boolean isInQueueProcessed() {
		return isInQueueProcessed;
	}

	/**
	 * Remove and return the oldest frame of the queue, or null when the queue is empty
	 */
	private Image2Process poll() {
		if (i2pQueue.size() > 0) {
		  return i2pQueue.remove(0);
		  
		}
		return null;
	}


	/**
	 * Queues the frame and applies the filter once enough frames are available.
	 */
	@Override
	protected Throwable process(QueueElement element) {
	  Image2Process i2p = (Image2Process) element;
	  setWindow(i2p.getJobParts().getFlicker().getWindow());
	  enqueue(i2p);
	  if (isUpdateJpsEveryTime) {
	    i2p.setCutSectionFromJob();
	  }
	  if (!isFiltering && i2p.getJobParts().getFlicker().isEnabled()) {
	    // skip processing of the first frames until buffer is filled ("window" distance
	    // between first frame and filtered frame)
	    framesToSkipBeforeFiltering = window;
	  }else if (isFiltering && !i2p.getJobParts().getFlicker().isEnabled()) {
	      // transfer the queue to the outqueue
	      flushQueue();
	      isFiltering = false;
	      return null;
	  }
	  // From here on, isFiltering follows the current frame's flag.
	  isFiltering = i2p.getJobParts().getFlicker().isEnabled();
	  if (framesToSkipBeforeFiltering > 0) {
	    framesToSkipBeforeFiltering--;
	    return null;
	  }
	  // deflicker only forwards a frame once 2*window+1 are queued. Until then the current frame
	  // just stays queued.
	  if (isFiltering && i2p.getIndex() >= window) {
	    deflicker();
	    return null;
	  }
	  System.out.print("--2");
	  // The frame is forwarded now and remains in i2pQueue as context until enqueue trims it.
	  addToOutQueue(i2p);
	  return null;
	}

	/**
	 * When {@link #isUpdateJpsEveryTime}=true, the cut section of every frame is
	 * updated from the job.
	 */
	public void setUpdateJpsEveryTime(boolean updateJpsEveryTime) {
		isUpdateJpsEveryTime = updateJpsEveryTime;
	}

	private void setWindow(int w) {
		// The first value wins. Later windows are ignored.
		if (window < 0) {
			window = w;
		}
	}

}
