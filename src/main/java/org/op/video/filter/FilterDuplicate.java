/*
 * A filter whose processing leaves the image unchanged. It only holds a construction index and a
 * frame counter, and it returns a localized label for compute-time display.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;

/**
 * Placeholder filter; processing leaves the image unchanged.
 */
public class FilterDuplicate extends FilterBase {

    volatile int frameCnt = 0;
    final int index;

    private static final String COMPUTINGTIME = JavaApplication.getLabel("ctdupilcate");

    public FilterDuplicate(int index, JobPart jp) {
        super(jp);
        this.index = index;
    }

    @Override
    public String getComputingTimeProcess() {
        return COMPUTINGTIME;
    }

    @Override
    public void process(Image2Process img) {

    }

}
