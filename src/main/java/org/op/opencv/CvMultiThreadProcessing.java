/*
 * Splits a Mat into column ranges and runs a processing callback on each range in parallel. The
 * thread count is the processor count clamped to 1..8, and the tasks run on an executor obtained
 * by the callback's id. The method then blocks until the results of all tasks are collected.
 */
package org.op.opencv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.op.opencv.palette.MatColorComposition;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.tools.threading.ExecutorTools;
import org.opencv.core.Mat;

public class CvMultiThreadProcessing extends ContextOwner {
    private static final int MAX_THREADS=8;

    public CvMultiThreadProcessing(IContext ctx) {
        super(ctx);
    }

    public void processMultiThreadByColumns(final Mat mat, final ICvMultiThreadProcessable proc)
            throws InterruptedException, ExecutionException {
        int threads = MathTools.clamp(getContext().getTools().osTools.getProcessors(),1,MAX_THREADS);
        new MatColorComposition(mat);
        List<FutureTask> allTasks=new ArrayList<>();
        // Tasks are capped by the column count so no range is empty, and at least one task exists
        // even for a zero-column Mat.
        int tasks = Math.max(1, Math.min(threads, mat.cols()));
        // Example: 10 columns and 4 tasks give 2 columns per task, so the ranges are 0-2, 2-4, 4-6
        // and 6-10, with the last task taking the remainder.
        int colsPerTask = Math.max(1,mat.cols() / tasks);
        for(int i=0;i<tasks;i++) {
            final int startCol = i * colsPerTask;
            final int endCol;
            if(i < tasks - 1) {
                endCol = (i + 1) * colsPerTask;
            } else {
                endCol = mat.cols();
            }
            FutureTask<Boolean> ft=new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // endCol is exclusive, since the next range starts at that column.
                    proc.process(mat, startCol, endCol);
                    return true;
                }
            });
            allTasks.add(ft);
        }
        ExecutorService es=getContext().getTools().threadPool.getExecutor(proc.getId(),threads,true);
        ExecutorTools.executeAll(es,allTasks);
        ExecutorTools.getAll(allTasks);
    }
    
}
