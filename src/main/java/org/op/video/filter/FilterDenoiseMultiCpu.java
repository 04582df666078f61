/*
 * Denoises the lightness channel over a sliding window of seven frames and sends every frame to
 * the parent filter's out queue. Each frame's Lab L channel is queued on the caller's thread. From
 * index 3 on, denoising runs on a single-thread executor tied to this instance. The caller blocks
 * while more than seven channels are queued. Each finished frame drops the oldest channel.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.tools.app.IContext;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class FilterDenoiseMultiCpu extends FilterDenoise {

    private static final int LISTSIZE = 7;
    /**
     * With a window of 7 this is 3. It is both the first frame index that starts denoising and the
     * target position inside the window.
     */
    private static final int CENTERINDEX = (LISTSIZE - 1) / 2;

    ConcurrentLinkedQueue<Mat> labChannelsQueue = new ConcurrentLinkedQueue<>();

    private int radius;
    /**
     * This value is passed as the filter strength h to fastNlMeansDenoisingMulti.
     */
    private final int strength = 200;

    private final FilterNoiseMultiFrames parent;

    public FilterDenoiseMultiCpu(IContext ctx, double strength, FilterNoiseMultiFrames parent) {
        super(ctx);
        // This always gives an odd radius: strength 2.0 gives 3*2+1 = 7, and strength 1.5 gives
        // (int)2.25*2+1 = 5.
        int r = (int) ((strength * 3) / 2) * 2 + 1;
        this.radius = r;
        this.parent = parent;
    }

    @Override
    public void denoise(Image2Process i2p) {

        if (!i2p.getJobParts().getNoise().isEnabled()) {
            parent.addToOutQueue(i2p);
            return;
        }

        //keep conversion outside of threading
        enQueueLabChannel(i2p.getMat());

        if (i2p.getIndex() >= CENTERINDEX && !parent.isInQueueProcessed()) {

            getContext().getTools().threadPool.getExecutor(getClass().getName() + "_innerprocess_" + this.hashCode(), 1).execute(new Runnable() {
                @Override
                public void run() {
                    innerProcess(i2p);
                }
            });

        } else {
            parent.addToOutQueue(i2p);
        }

        // The caller sleeps while more than seven channels are queued, until innerProcess drops
        // one or the parent cancels.
        while (labChannelsQueue.size() > LISTSIZE && !parent.isCancelled()) {
            getContext().getTools().threadTools.sleep();
        }

    }

    private Mat denoise(Mat imgRgb, List<Mat> labChans, int strength, int searchwindow) {

        Mat dstLabChan = cvt.createMat();
        // Denoises channel 3 of the seven with a template window of 7. Only lightness is filtered;
        // a and b come from the current frame's own Lab conversion.
        Photo.fastNlMeansDenoisingMulti(labChans, dstLabChan, CENTERINDEX, labChans.size(), strength, 7, searchwindow);

        Mat imglab = cvt.convertColorMode(imgRgb, Imgproc.COLOR_BGR2Lab);
        List<Mat> imgchannels = new ArrayList<>();
        Core.split(imglab, imgchannels);
        imgchannels.remove(0);
        imgchannels.add(0, dstLabChan);
        Core.merge(imgchannels, imglab);

        Mat dstImgRgb = cvt.convertColorMode(imglab, Imgproc.COLOR_Lab2BGR);
        cvt.release(imglab);
        cvt.release(dstLabChan);
        cvt.release(imgchannels);

        return dstImgRgb;
    }

    private void enQueueLabChannel(Mat m) {
        Mat mlab = cvt.convertColorMode(m, Imgproc.COLOR_BGR2Lab);
        List<Mat> channels = new ArrayList<>();
        Core.split(mlab, channels);
        // Only the L channel is kept; the a and b channels and the Lab mat are released.
        Mat labChannel = channels.get(0);
        channels.remove(labChannel);
        cvt.release(channels);
        cvt.release(mlab);
        labChannelsQueue.add(labChannel);
    }

    /**
     * Denoises the image once enough lightness channels are queued, then drops
     * the oldest queued channel.
     *
     * @param i2p
     */
    private synchronized void innerProcess(Image2Process i2p) {
        if (parent.isCancelled()) {
            return;
        }
        //wait until ready
        while (labChannelsQueue.size() < LISTSIZE && !parent.isCancelled() && !parent.isInQueueProcessed()) {
            getContext().getTools().threadTools.sleep();
        }

        //filter may be emptied
        if (labChannelsQueue.size() < LISTSIZE) {
            // This is reached when the parent finished its input before seven channels were
            // queued. The frame is then forwarded unprocessed.
            parent.addToOutQueue(i2p);
            return;
        }

        // The radius is scaled to the frame width and clamped to 3..13. For example, radius 31 on
        // a full-width frame is cut down to 13.
        int searchwindow = getScaledRadius(radius, i2p);
        //limit to prevent haze out
        searchwindow = Math.max(3, searchwindow);
        searchwindow = Math.min(13, searchwindow);

        List<Mat> srcLabChanListAll = new ArrayList();
        
        srcLabChanListAll.addAll(labChannelsQueue);
        List<Mat> srcLabChanList = new ArrayList();       
        // Takes the seven oldest queued channels, oldest first, even if the caller has already
        // queued more.
        for (int i=0;i<LISTSIZE;i++) {
        	srcLabChanList.add(srcLabChanListAll.get(i));
        }   
        
        if (i2p.getOutputMultiplyCount() > 0) {
            Mat dst = denoise(i2p.getMat(), srcLabChanList, strength, searchwindow);
            i2p.setMat(dst);
        }

        parent.addToOutQueue(i2p);
        // Releasing the oldest channel moves the window forward one frame and frees the caller's
        // wait.
        cvt.release(labChannelsQueue.poll());

    }

    @Override
    public boolean isAsync() {
        return true;
    }

	@Override
	public void setStrength(double strength) {
        int r = (int) ((strength * 3) / 2) * 2 + 1;
        this.radius = r;
	}

}
