/*
 * Extracts video thumbnails on a background thread while the preview reader is idle, sharing that
 * reader's frame grabber. The constructor runs init, which loads stored thumbnails, computes the
 * thumbnail height and starts the worker only when thumbnails are still required. The worker calls
 * grabTn each time the preview has been idle long enough. grabTn takes the shared semaphore, saves
 * the grabber position and seeks to the job's thumbnail seek frame. It then reads and resizes
 * frames at a fixed skip step until the preview grabs again or the video ends. It restores the
 * position and releases the semaphore afterwards.
 */
package org.op.video.processor.ffmpeg.ocv;

import org.op.opencv.CvTools;
import org.op.tools.app.ContextOwner;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Frame grabbing should be prio, letting other process chain use grabber. If there is no frame grabbing for a while, TN
 * extraction is launched in a second thread.
 */
class QpVideoFramesReaderOcvTnExtract extends ContextOwner {

    /**
     * Idle threshold in milliseconds: thumbnail grabbing starts only once the preview has grabbed
     * nothing for this long, and the worker polls at half this interval (1250 ms) while waiting.
     */
    private long WAIT_IDLE_START_TN = 2500;
    /**
     * Set on an empty frame or a seek that does not advance; it ends both the grab loop and the
     * worker thread.
     */
    private boolean finishedReading = false;
    private final Job job;
    final QpVideoFramesReaderOcv qpOcv;
    /**
     * Grabber position saved before thumbnail reading so the preview resumes where it was; -1
     * means nothing has been saved yet.
     */
    int savedFrameNr = -1;
    final int tnWidth = 128;
    /**
     * Replaced by getTnHeight in init before the worker starts; 100 stays only when thumbnails are
     * not required.
     */
    int tnHeight = 100;

    public QpVideoFramesReaderOcvTnExtract(Job job, QpVideoFramesReaderOcv qp) {
        super(qp.getContext());
        this.qpOcv = qp;
        this.job = job;
        init();
    }

    private int getTnHeight() {

        // Keeps the source aspect at width 128 and rounds the height down to an even number, e.g.
        // aspect 1.85 gives 69.19, cut to 69, then 68.
        double aspect = this.job.getOriginalSize().width / job.getOriginalSize().height;
        int height = (int) (tnWidth / aspect);
        height = height / 2 * 2;
        return height;
    }

    private void grabTn() {
        try {
            // The semaphore is shared with the preview reader so only one side moves the grabber
            // at a time; the finally block releases it.
            qpOcv.getSema().acquire();
            saveGrabberState();
            OcvFrameGrabber grabber = qpOcv.getGrabber();

            int framesSkipInt = job.getVideoThumbnails().getFramesSkipInt();
            CvTools cvt = CvTools.getInstance(getContext());

            // Each call restarts at the seek frame the thumbnail store reports.
            int vs = job.getVideoThumbnails().getVideoSeekFrameNr();
            qpOcv.getGrabber().seek(vs);
            // The loop is left as soon as the preview grabs a frame again, so preview reading
            // keeps priority.
            while (isPreviewGrabberIdle() && !isPreviewGrabberCancelled() && !finishedReading) {
                Mat image = new Mat();
                grabber.read(image);
                int frameIndex = grabber.getFrame();

                // An empty frame marks the end of the video; it is still passed to
                // handleGrabbedTn, unresized.
                if (cvt.isEmpty(image)) {
                    finishedReading = true;
                } else {

                    Mat m = cvt.resize(image, new Size(tnWidth, tnHeight));
                    cvt.release(image);
                    image = m;
                }
                handleGrabbedTn(image);

                // Steps ahead by the skip count; if the position does not move (frame 100 with
                // skip 25 still reports 100), no frames are left.
                grabber.seek(frameIndex + framesSkipInt);
                if (grabber.getFrame() == frameIndex) {
                    finishedReading = true;
                }
                if (finishedReading) {
                    job.getVideoThumbnails().setFinished(true);
                }
            }
        } catch (Exception e) {
            log(e);
        } finally {
            // Restores the preview position even after an exception, before the semaphore is
            // released.
            restoreGrabberState();
            qpOcv.getSema().release();
        }
    }

    /**
     * Overridable hook; by default the thumbnail goes to the job's thumbnail store.
     */
    protected void handleGrabbedTn(Mat image) {
        job.getVideoThumbnails().addTn(image);

    }

    private void init() {
        if (job != null) {
            job.getVideoThumbnails().load();
            if (job.getVideoThumbnails().isRequired()) {
                tnHeight = getTnHeight();
                startTnThread();

            }
        }
    }

    private boolean isPreviewGrabberCancelled() {
        return qpOcv.isCancelled();
    }

    private boolean isPreviewGrabberIdle() {
        // Idle means the last preview grab is at least WAIT_IDLE_START_TN ms old.
        return System.currentTimeMillis() - qpOcv.getLastFrameGrab() >= WAIT_IDLE_START_TN;
    }

    private void restoreGrabberState() {
        if (savedFrameNr >= 0) {
            qpOcv.getGrabber().seek(savedFrameNr);
        }
    }

    private void saveGrabberState() {
        OcvFrameGrabber grabber = qpOcv.getGrabber();
        savedFrameNr = grabber.getFrame();
    }

    private void startTnThread() {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // Runs grabTn whenever the preview is idle and otherwise sleeps half the
                // threshold; it ends on cancel or once reading has finished.
                while (!qpOcv.isCancelled() && !finishedReading) {
                    if (isPreviewGrabberIdle()) {
                        grabTn();
                    } else {
                        getContext().getTools().threadTools.sleep((int) (WAIT_IDLE_START_TN / 2));
                    }

                }

            }
        });
        t.start();
    }
}
