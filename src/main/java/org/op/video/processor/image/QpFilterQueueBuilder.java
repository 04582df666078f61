/*
 * Chooses filtering thread counts from CPU cores, RAM and frame width, and builds QpImageFilterer
 * stages. getFilterers makes one stage holding all filters. getFilterersFineTuned splits the
 * filters into consecutive stages, balanced by reference compute time. Each stage reads the
 * previous stage's output queue and gets a thread count matched to its share of the work.
 */
package org.op.video.processor.image;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.tools.os.OsTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class QpFilterQueueBuilder {

    private static final int DEFAULT_THREADS = 2;
    private static final int MAX_THREADS = 16;

    public int getAvailableThreads(IContext ctx, Size origVideoSize) {
        try {
            OsTools ost = ctx.getTools().osTools;
            // Three quarters of the processors, integer-divided: 8 processors give 6, and 2 give 1
            // and so fall back to a single thread.
            int cores = 3 * ost.getProcessors() / 4;
            if (cores < 3) {
                return 1;// no parallel processing on low cores
            }
            cores = MathTools.clamp(cores, 1, MAX_THREADS);
            long memorySize = ost.getRAMMb();
            // RAM megabytes divided by frame width: 16000 MB at 1920 px gives round(8.33) = 8,
            // then clamped to the core budget, e.g. 6.
            int thr = (int) Math.round(memorySize / origVideoSize.width);

            thr = MathTools.clamp(thr, 1, cores);
            ctx.log("Using threads: " + thr + " for " + ost.getProcessors() + " cores, " + memorySize + "MB RAM, " + (int) origVideoSize.width + "px wide");
            return thr;
        } catch (Exception ex) {
            ctx.log("Could not calc nr of threads, using " + DEFAULT_THREADS);
            ctx.log(ex);
            return DEFAULT_THREADS;
        }

    }

    public List<QpImageFilterer> getFilterers(OrderedQueue inQ, Job j, boolean forPreview, Size inSize, Size outSize) {
        int nrOfThreads = getAvailableThreads(j.getContext(), inSize);
        List<FilterBase> allFilters = j.getFilters(forPreview, outSize);

        QpImageFilterer filt = new QpImageFilterer(j.getContext(), inQ, nrOfThreads, allFilters);
        List<QpImageFilterer> flist = new ArrayList<QpImageFilterer>();
        flist.add(filt);
        return flist;
    }

    public List<QpImageFilterer> getFilterersFineTuned(OrderedQueue inQ, Job j, boolean forPreview, Size s) {
        List<QpImageFilterer> flist = new ArrayList<QpImageFilterer>();
        int threads = getAvailableThreads(j.getContext(), s);

        List<FilterBase> allFilters = j.getFilters(forPreview);
        // Per-stage budget is the total enabled compute time divided by the thread count, at least
        // 1 so getThreadsForFilters never divides by zero.
        int refComputeTimePerStep = Math.max(1, getRefComputeTime(allFilters) / threads);

        for (int i = 0; i < threads; i++) {
            List<FilterBase> filtersPerStep = getFilters(i, threads, refComputeTimePerStep, allFilters);
            if (filtersPerStep == null || filtersPerStep.size() <= 0) {
                break;
            }
            // Removes this stage's filters from the job's list so the next step starts after them;
            // the loop breaks once none are left, giving fewer stages than threads.
            allFilters.removeAll(filtersPerStep);

            int threadsForFilters = getThreadsForFilters(refComputeTimePerStep, filtersPerStep);
            QpImageFilterer filt = new QpImageFilterer(j.getContext(), inQ, threadsForFilters, filtersPerStep);
            filt.setThreadPoolName(filt.getClass().getName() + "__" + filt.hashCode());
            flist.add(filt);
            // The next filterer reads this one's output queue, so stages run in series and filter
            // order is kept.
            inQ = filt.getOutQueue();
        }
        return flist;
    }

    /**
     * With enabled times 40, 30, 50 and 2 threads (budget 60), step 0 takes 40 and stops since 40
     * + 30 > 60, and the last step takes 30 and 50.
     */
    private List<FilterBase> getFilters(int curStep, int threads, int computeTimeToAdd, List<FilterBase> allFilters) {
        if (allFilters.size() <= 0) {
            return null;
        }
        List<FilterBase> flist = new ArrayList<FilterBase>();
        if (curStep < threads - 1) {

            int timeAdded = 0;
            for (FilterBase f : allFilters) {
                if (f.getJobPart() != null && f.getJobPart().isEnabled()) {
                    // The first enabled filter is always taken, even over budget, so each non-last
                    // step gets at least one filter.
                    if (timeAdded > 0 && timeAdded + f.getReferenceComputeTime() > computeTimeToAdd) {
                        return flist;
                    } else {
                        if (f.getJobPart() != null && f.getJobPart().isEnabled()) {
                            timeAdded += f.getReferenceComputeTime();
                        }
                        flist.add(f);
                    }
                } else {
                    // Disabled filters and filters without a job part are added at no time cost.
                    flist.add(f);
                }
            }
            return flist;
        } else {
            // The last step takes every remaining filter regardless of budget.
            flist.addAll(allFilters);
            return flist;
        }
    }

    private int getRefComputeTime(List<FilterBase> allFilters) {
        int t = 0;
        for (FilterBase f : allFilters) {
            if (f.getJobPart() != null && f.getJobPart().isEnabled()) {
                t += f.getReferenceComputeTime();
            }
        }
        return t;
    }

    private int getThreadsForFilters(int refComputeTimePerStep, List<FilterBase> filtersPerStep) {
        int threads = 1;

        int time = getRefComputeTime(filtersPerStep);
        // One thread plus one per full budget: in the example, 40/60 gives 1 and 80/60 gives 2;
        // capped at 4.
        threads = 1 + (time / refComputeTimePerStep);
        return MathTools.clamp(threads, 1, 4);
    }
}
