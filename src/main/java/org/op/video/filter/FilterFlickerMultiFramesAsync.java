package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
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
 * A queueprocessor that filters flicker in images.
 * 
 * Async queueprocessor as an alternative to {@link FilterFlickerMultiFramesSync}.
 */
public class FilterFlickerMultiFramesAsync extends QueueProcessor {

  /**
   * Holds quarter-size, blurred Lab lightness images, oldest first. The process thread fills it
   * and the inner executor drains it.
   */
  ConcurrentLinkedQueue<Mat> grayImagesQueue = new ConcurrentLinkedQueue<>();

	/**
	 * This is -1 until the first frame sets it. Later changes of the window are ignored (see
	 * setWindow).
	 */
	private int window = -1;

	/** Frames handed to the inner executor and not yet passed on. */
	private final AtomicInteger pendingInner = new AtomicInteger();
	
	protected final CvTools cvt = CvTools.getInstance(getContext());

	public FilterFlickerMultiFramesAsync(IContext ctx, OrderedQueue inQ) {
		super(ctx, inQ);
	}

	/**
	 * Counts how often a pixel is similar to the pixel on the same x/y coordinate as currently evaluated
	 */
  private void countThreshold(Mat lumaImg, Mat curLumaImg, int thresh, Mat count) {
    Mat diff = cvt.createMat(lumaImg.size(), CvType.CV_8UC1);
    Mat mask = cvt.createMat(lumaImg.size(), CvType.CV_8UC1);
    mask.setTo(new Scalar(0));
    Core.absdiff(lumaImg, curLumaImg, diff);
    // The +1 makes an unchanged pixel count. Example with thresh 10: a difference of 0 becomes 1
    // and counts, 9 becomes 10 and counts, 10 becomes 11 and is zeroed.
    Core.add(diff, new Scalar(1), diff); // add 1 just to avoid threshold=0 with equal values.
    diff.convertTo(diff, CvType.CV_8U);
    Imgproc.threshold(diff, mask, thresh, 255.0, Imgproc.THRESH_TOZERO_INV);
    // x/x is 1, and OpenCV returns 0 for division by 0, so the mask holds only 0 and 1.
    Core.divide(mask, mask, mask); // scale to 1.0 for every pixel that is below threshold
    mask.convertTo(mask, CvType.CV_32FC1);
    Core.add(mask, count, count);
    // Zeroes lumaImg where it is not similar, so the caller's sum holds only similar values.
    Core.multiply(mask, lumaImg, lumaImg);

    // release
    cvt.release(mask);
    cvt.release(diff);
  }
  
  
  private void deflicker(Image2Process i2p) {
    // Example: window 2 keeps 5 luma images.
    int listSize = 1+2*window;
    pushGray32fc1ToQueue(i2p);
    // Frames before index window, or arriving after the input queue is done, are forwarded
    // unfiltered. Their luma still stays queued as context.
    if (i2p.getIndex() >= window && !isInQueueProcessed()) {
      // The executor key includes hashCode, so each instance gets its own executor, requested with
      // 1 thread.
      pendingInner.incrementAndGet();
      getContext().getTools().threadPool.getExecutor(getClass().getName()+"_innerprocess_"+hashCode(), 1).execute(new Runnable() {
        @Override
        public void run() {
          try {
            innerProcess(i2p);
          } finally {
            pendingInner.decrementAndGet();
          }
        }
      });
      
    } else {
      addToOutQueue(i2p);
    }
    // wait while the queue holds more frames than the window needs
    int maxwait=100;
    // This is back-pressure. It waits at most 100 sleeps for innerProcess to poll, then continues
    // even if the queue is still larger.
    while (grayImagesQueue.size() > listSize && maxwait > 0) {
      getContext().getTools().threadTools.sleep();
      maxwait--;
    }
  }

  /**
   * The out queue drops what comes after it is closed, so it is closed once the frames still with
   * the inner executor have gone out.
   */
  @Override
  protected void finishedAdding() {
    while (pendingInner.get() > 0 && !isCancelled() && getContext().getTools().threadTools.sleep()) {
    }
    super.finishedAdding();
  }

  @Override
  protected void finishProcessing() {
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
    List<Mat> allVChans = new ArrayList<>();
    allVChans.addAll(grayImagesQueue);
    
    // ensure a constant array size for synchronize frames with items in grayImagesQueue
    Mat[] vChanArr = new Mat[Math.min(2 * window + 1, grayImagesQueue.size())];
    for (int i = 0; i < vChanArr.length; i++) {
      vChanArr[i] = allVChans.get(i);
    }
    return vChanArr;
  }
  
  /**
   * Applies the deflicker filter to a frame, using the luma data of the frames in the window.
   * 
   * @param i2p the frame to process
   */
  private synchronized void innerProcess(Image2Process i2p) {
    if (isCancelled()) {
      return;
    }
    
    // wait till imgQueue is big enough, to ensure 2*window+1 frames.
    while (grayImagesQueue.size() < 2 * window + 1 && !isCancelled() && !isInQueueProcessed() && getContext().getTools().threadTools.sleep()) {
    }
    
    
    long startTime=System.currentTimeMillis();
    long endTime=System.currentTimeMillis();
    
    if (grayImagesQueue.size() >= 2 * window + 1) {
      // Frames with output count 0 are not filtered but still advance the window.
      if (i2p.getOutputMultiplyCount() > 0) {
        JobPartFlicker jpFlicker = i2p.getJobParts().getFlicker();
        Mat[] vChanArr = getVChanArr();
        int threshold = jpFlicker.getThreshold();
        // With indexes from 0, the task for frame window runs once frames 0..2*window are queued,
        // so this is that frame's own luma.
        Mat curLumaImg = cvt.clone(vChanArr[window]);

        Mat count = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
        count.setTo(new Scalar(0));
        Mat sumLuma = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
        sumLuma.setTo(new Scalar(0));

        for (int i = 0; i < vChanArr.length; i++) {
          try (JMat lumaImg = cvt.clone(vChanArr[i])){
            countThreshold(lumaImg, curLumaImg, threshold, count);
            Core.add(sumLuma, lumaImg, sumLuma);
          }catch (Exception ex) {
            log(ex);
          }
        }
        
        // Mean of the similar values. Where count is 0, OpenCV's divide yields 0.
        Core.divide(sumLuma, count, sumLuma);
        Mat diffLuma = cvt.createMat(curLumaImg.size(), CvType.CV_32FC1);
        Core.subtract(curLumaImg, sumLuma, diffLuma);
        // count becomes a 0/1 mask, so pixels with no similar frame are not corrected.
        Core.divide(count, count, count);
        Core.multiply(diffLuma, count, diffLuma);
        // Scaled back up by 4 to frame size. The blur hides the nearest-neighbour blocks.
        Imgproc.resize(diffLuma, diffLuma, i2p.getMat().size(), 0.0, 0.0, Imgproc.INTER_NEAREST);
        Imgproc.blur(diffLuma, diffLuma, new Size(9, 9)); // smoothen the transitions

        // apply illumination difference from input image to local image
        Mat hsvMat = cvt.createMat();
        // Lab matches the lightness stored in the luma queue, so the correction uses the same
        // scale. The variables keep their hsv names.
        hsvMat = cvt.convertColorMode(i2p.getMat(), Imgproc.COLOR_BGR2Lab);
        List<Mat> hsvChannels = new ArrayList<>();
        Core.split(hsvMat, hsvChannels);
        Mat vChannel = hsvChannels.get(0); // lightness channel is 0 in Lab
        vChannel.convertTo(vChannel, CvType.CV_32FC1);
        Core.subtract(vChannel, diffLuma, vChannel);
        // Converting to 8 bit saturates, so results clip to 0..255.
        vChannel.convertTo(vChannel, CvType.CV_8UC1);

        // convert back to BGR image
        Core.merge(hsvChannels, hsvMat);
        Mat rgbMat = cvt.convertColorMode(hsvMat, Imgproc.COLOR_Lab2BGR);
        rgbMat.copyTo(i2p.getMat());

        // release
        cvt.release(rgbMat);
        cvt.release(hsvMat);
        cvt.release(sumLuma);
        cvt.release(diffLuma);
        cvt.release(curLumaImg);
        cvt.release(count);
        cvt.release(hsvChannels);
      }
      // release first frame, that won't be used again
      Mat m = grayImagesQueue.poll();
      cvt.release(m);
      endTime=System.currentTimeMillis();
      addToOutQueue(i2p);
    } else {
      // not enough frames queued: release the oldest and pass the frame on unfiltered
      if (grayImagesQueue.size() > 0) {
        Mat m = grayImagesQueue.poll();
        cvt.release(m);
        endTime=System.currentTimeMillis();
        addToOutQueue(i2p);
      }
    }
    i2p.setComputingTime(FilterFlicker.COMPUTINGTIME, endTime-startTime);
  }

  public boolean isInQueueProcessed() {
    return isInQueueProcessed;
  }
  
  @Override
  protected Throwable process(QueueElement element) {
    Image2Process i2p = (Image2Process) element;
    // Only the first frame's window is used for the whole run.
    setWindow(i2p.getJobParts().getFlicker().getWindow());
    if (!i2p.getJobParts().getFlicker().isEnabled()) {
      addToOutQueue(i2p);
      return null;
    }
    deflicker(i2p);
    // ensure not to much i2p objects in queue
    waitTillCanAdd();
    return null;
  }
  
  /**
   * Push the lightness channel of a Mat to the queue. The frame is resized to 25% in order to carry just a lower amount of data
   */
  private void pushGray32fc1ToQueue(Image2Process i2p) {
    Mat m = i2p.getMat();
    Mat hsv = cvt.convertColorMode(m, Imgproc.COLOR_BGR2Lab);
    List<Mat> hsvChan = new ArrayList<Mat>();
    Core.split(hsv, hsvChan);
    Mat luma = hsvChan.get(0);
    int origW=m.width();
    // Example: 1920x1080 gives a 480x270 luma image.
    Mat lumaResize = cvt.resize(luma, new Size(origW / 4, m.height() / 4));
    lumaResize.convertTo(lumaResize, CvType.CV_32FC1);
    // release
    cvt.release(hsv);
    cvt.release(hsvChan);
    // blur to prevent artifacts from resize transitions
    Size blurSize= new Size(7,7);
    // to reduce blurSize with increased quality
    if(origW<=1920) {
      blurSize= new Size(5,5);
    }
    if(origW<=640) {
      blurSize= new Size(3,3);
    }
    
    Imgproc.blur(lumaResize, lumaResize, blurSize); // smoothen the transitions
    grayImagesQueue.add(lumaResize);
  }
  
  private void setWindow(int w) {
    if (window < 0) {
      window = w;
    }
  }
}
