/*
 * Keeps one frame buffer per application context and fills its FramesCache through a pipeline. The
 * pipeline runs an ffmpeg frames reader, then a flicker filter, the job's image filterers, an
 * optional seamless-loop blender and finally a QpVideoFramesCacher. getNew disposes any earlier
 * buffer for the context before registering a new one. startBuffering stops the running pipeline,
 * clears the cache and starts a fresh pipeline from a frame index while holding a semaphore. Only
 * the current cacher's finish marks the buffer finished, and a disposed buffer refuses to start
 * again.
 */
package org.op.video.player;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.BaseVideoProcessor;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.image.QpFilterQueueBuilder;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Size;

public class VideoFramesBuffer extends BaseVideoProcessor
{
    private static final SingletonsPerContext<VideoFramesBuffer> theInstances
        = new SingletonsPerContext<VideoFramesBuffer>();

    /**
     * When positive, this overrides the width set through setVidWidth for every buffer.
     */
    public static int FORCED_VID_WIDTH = -1;

    public static synchronized VideoFramesBuffer getNew(IContext ctx)
    {
        VideoFramesBuffer vfb = theInstances.get(ctx);
        if (vfb != null)
        {
            vfb.dispose();
        }
        vfb = new VideoFramesBuffer(ctx);
        theInstances.put(ctx, vfb);
        return vfb;
    }

    public static synchronized void shutDown(IContext ctx)
    {
        VideoFramesBuffer vfb = theInstances.get(ctx);
        if (vfb != null)
        {
            vfb.dispose();
        }
    }

    protected FramesCache framesCache = null;

    private int vidWidth = 800;

    private volatile boolean isRunning = false;
    private volatile boolean isFinished = false;
    protected volatile int startBufferFrameIndex = -1;

    private volatile QpVideoFramesCacher currentCacher = null;
    protected volatile boolean disposed = false;

    protected VideoFramesBuffer(IContext ctx)
    {
        super(ctx);
    }

    protected void addFramesCacher(List<QueueProcessor> all, OrderedQueue q, int frameIndex)
    {
        all.add(getFramesCacher(frameIndex, q));
    }

    /**
     * When the output blends frames for a seamless loop, a start before the end of the first cut
     * section is moved back to that section's start frame. For example, a section 100..200 with a
     * start of 150 begins buffering at 100. Any exception here is swallowed and buffering goes on.
     */
    protected void adjustStartBufferIndxForSeamlessLoop()
    {
        try
        {
            if (job.getOutputSettings().getNumberOfBlendFramesForSeamlessLoop(false) > 0)
            {
                CutSection fcs = job.getCutSections().get(0);
                if (startBufferFrameIndex < fcs.getEndFrame())
                {
                    log("VFB buffer from "+fcs.getStartFrame()+" instead of "+startBufferFrameIndex);
                    startBufferFrameIndex = fcs.getStartFrame();
                    if (startBufferFrameIndex < fcs.getStartFrame())
                    {

                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Setting disposed before stopping makes every later startBuffering call return false.
     */
    public void dispose()
    {
        disposed = true;
        stop();
    }

    public QpVideoFramesCacher getCurrentCacher()
    {
        return currentCacher;
    }

    public FramesCache getFramesCache()
    {
        return framesCache;
    }

    /**
     * The new cacher becomes current before the pipeline starts. Its finish observer passes that
     * exact instance, so handleCacherFinished can ignore a cacher that has since been replaced.
     */
    protected QueueProcessor getFramesCacher(int frameIndex, OrderedQueue q)
    {
        final QpVideoFramesCacher cacher = new QpVideoFramesCacher(job, q, this, frameIndex, getVidWidth());
        currentCacher = cacher;
        cacher.observersFinished.add(new Delegs.VoidObserver()
        {
            @Override
            public void invoke()
            {
                VideoFramesBuffer.this.handleCacherFinished(cacher);
            }
        });
        return cacher;
    }

    protected List<QueueProcessor> getQProcFilters(OrderedQueue inq, Job j)
    {
        List<QueueProcessor> filters = new ArrayList<QueueProcessor>();
        FilterFlickerMultiFramesAsync ffmf = new FilterFlickerMultiFramesAsync(j.getContext(), inq);
        filters.add(ffmf);
        return filters;
    }

    public int getStartBufferFrameIndex()
    {
        return startBufferFrameIndex;
    }

    protected int getVidWidth()
    {
        if (FORCED_VID_WIDTH <= 0)
        {
            return vidWidth;
        }
        else
        {
            return FORCED_VID_WIDTH;
        }
    }

    private void handleCacherFinished(QpVideoFramesCacher sender)
    {
        // stop() clears currentCacher, so a cancelled pipeline that finishes late leaves the flags
        // alone.
        if (sender == currentCacher)
        {
            setRunning(false, true);
        }
    }

    public boolean isFinished()
    {
        return isFinished;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public void setJob(Job job)
    {
        this.job = job;
    }

    protected void setRunning(boolean running, boolean finished)
    {
        isRunning = running;
        isFinished = finished;
    }

    /**
     * The width is first adjusted to a multiple of 8 by MathTools. The method returns true only
     * when the adjusted width differs from the stored one.
     */
    public boolean setVidWidth(int vw)
    {
        vw = MathTools.getAsMultipleOf(vw, 8);
        if (vw != vidWidth)
        {
            vidWidth = vw;
            return true;
        }

        return false;
    }

    public boolean startBuffering(int frameIndex)
    {
        return startBuffering(frameIndex, -1);
    }

    /**
     * Returns false when the buffer is disposed, the semaphore is not acquired, no job is set or
     * no reader can be created. An exception during setup is logged and still yields true. A
     * maxframeindex of -1 is what the one-argument overload passes.
     */
    public boolean startBuffering(int frameIndex, int maxframeindex)
    {
        if (disposed)
        {
            return false;
        }

        boolean acquired = false;
        try
        {
            acquired = getContext().getTools().semaTools.acquire(sema);
            if (!acquired)
            {
                return false;
            }

            if (job == null)
                return false;

            // Cancels any earlier pipeline and clears the old cache before the new cache is taken.
            stop();

            framesCache = FramesCache.getFramesCache(this);
            startBufferFrameIndex = frameIndex;
            adjustStartBufferIndxForSeamlessLoop();

            pProc = new PipelineProcessor();

            // load the frames with ffmpeg
            QpVideoFramesReader framesReader = FrameBufferReadCreatorBase.createReader(job, getVidWidth(),
                    startBufferFrameIndex);
            if (null == framesReader)
                return false;

            framesReader.setMaxFrameIndex(maxframeindex);
            // The reader starts from the possibly adjusted startBufferFrameIndex, while the cacher
            // below receives the unadjusted frameIndex.
            framesReader.setUseActiveCutSectionForEachFrame(true, startBufferFrameIndex);

            OrderedQueue q = framesReader.getOutQueue();

            List<QueueProcessor> qProcFilters = getQProcFilters(q, job);

            framesReader.setMetaGenerator(new MetaGeneratorOriginalFxImage(getContext()));

            // The filterers are given a square size whose sides both equal the video width.
            List<QpImageFilterer> qFilters = new QpFilterQueueBuilder().getFilterers(q, job, true, new Size(
                    getVidWidth(), getVidWidth()), null);

            setRunning(true, false);
            List<QueueProcessor> all = new ArrayList<QueueProcessor>();
            all.add(framesReader);
            all.addAll(qProcFilters);
            all.addAll(qFilters);

            // Any blender is added after the filters and before the cacher, so the cacher stays
            // the last stage.
            initSeamlessBlending();

            if (blender != null)
                all.add(blender);

            addFramesCacher(all, q, frameIndex);

            pProc.setProcessors(all);
            pProc.begin();
        } catch (Exception e)
        {
            job.log(e);
            return true;
        } finally
        {
            // The semaphore is released on every return path, but only when it was actually
            // acquired.
            if (acquired)
                sema.release();
        }

        return true;
    }

    /**
     * Leaves disposed untouched, so a stopped buffer can still be restarted by startBuffering.
     */
    public void stop()
    {
        setRunning(false, false);
        if (pProc != null)
            pProc.cancel();
        currentCacher = null;

        if (framesCache != null)
        {
            framesCache.cancel();
            framesCache.clear();
        }
    }

}
