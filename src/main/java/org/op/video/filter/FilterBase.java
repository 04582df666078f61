package org.op.video.filter;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;

/**
 * Base class for filters.
 *
 */
public abstract class FilterBase extends CvContextOwner {

    /**
     * This is null when the filter is built from a context only, so getJobPart() can return null.
     */
    private final JobPart jp;

    public FilterBase(IContext ctx) {
        super(ctx);
        jp = null;
        
    }

    public FilterBase(JobPart jp) {
        // jp must not be null here, because its job supplies the context.
        super(jp.getJob().getContext());
        this.jp = jp;
    }

    /**
     * Returns a localized String describing what this process is computing, ie:
     * Noise filter.
     *
     * @return
     */
    public abstract String getComputingTimeProcess();

    /**
     * Returns jobpart if used.
     *
     * @return
     */
    public JobPart getJobPart() {
        return jp;
    }

    /**
     * Normal compute time of realtime processing can vary for this filter.
     * Typically, 10
     *
     * @return
     */
    public int getReferenceComputeTime() {
        return 10;
    }

    /**
     * Processes the mat embedded in the given image.
     *
     * @param img
     */
    abstract public void process(Image2Process img);
}
