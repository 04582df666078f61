/*
 * Applies a levels stretch to a single image channel (an OpenCV Mat). The stretch is given as
 * black, mid and white points taken from the job's color settings. stretchHistogram first lets
 * computeHistogramIfNecessary derive those levels from the channel's own histogram when the job
 * has none. It then scales the stored fractions to the 0..255 range and hands them to the
 * subclass's adjustLevels. The work is done in place on the passed Mat. increment and multiply are
 * separate in-place brightness and contrast steps on the same kind of channel.
 */
package org.op.video.filter;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.analyzer.MinMax;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public abstract class HistogramStretch extends ContextOwner {
    public HistogramStretch(IContext ctx) {
        super(ctx);
    }

    public abstract void adjustLevels(Mat channel, float black, float mid, float white);

    /**
     * Auto levels are computed only when three things hold: the analysis data has no histogram
     * min/max, the color part has no levels adjustment yet, and the input is an image. Because the
     * result is written back through setLevels, later calls on the same job find
     * hasLevelsAdjustment true and skip this work.
     */
    protected void computeHistogramIfNecessary(Mat _vChannel, Job job) {
        /* auto if:
            -> it has not been set in the job
            -> no levels adjustment is set yet
          TODO add advanced submitted histparams
        */
        MinMax histogramCrop = job.getAnalysisData().getHistogramMinMax();
        if (histogramCrop == null && !job.getJobParts().getColor().hasLevelsAdjustment() && job.getInputFile()
                                                                                               .isImage()) {
            // only support for images for now
            double perc = 0.0003; // TODO maybe a user defined percentage
            FrameAnalyzerHistogram fah = new FrameAnalyzerHistogram(getContext(), perc, null);
            long[] hist = fah.getHistogram(_vChannel);
            // This is the pixel budget handed to getHistogramCrop, derived from the percentage.
            // For example, a 1000×1000 channel gives 0.0003 × 1,000,000 = 300.
            int mCNT = (int) (perc * _vChannel.width() * _vChannel.height());
            histogramCrop = fah.getHistogramCrop(hist, mCNT);
            job.getJobParts().getColor().setLevels(histogramCrop);
        }
    }

    /**
     * Adds a signed constant to every element in place, and skips the pass when the difference is
     * 0. For 8-bit data OpenCV arithmetic saturates, so 250 + 10 stays 255 rather than wrapping.
     */
    public void increment(Mat vChannel, int brightnessdiff) {
        if (brightnessdiff != 0) {
            Core.add(vChannel, new Scalar(brightnessdiff), vChannel);
        }
    }

    /**
     * Scales every element in place, and skips the pass when the factor is exactly 1. For 8-bit
     * data results saturate, so 200 × 1.5 gives 255.
     */
    public void multiply(Mat vChannel, double contrastFact) {
        if (contrastFact != 1) {
            Core.multiply(vChannel, new Scalar(contrastFact), vChannel);
        }
    }

    public void stretchHistogram(Mat _vChannel, Job job, JobPartColor jpcol) {
        computeHistogramIfNecessary(_vChannel, job);

        // The levels are read from jpcol, not from the job's color part that
        // computeHistogramIfNecessary wrote to.
        if (jpcol.hasLevelsAdjustment()) {
            Mat vChannel = _vChannel;

            // Levels are stored as fractions and scaled to 8-bit values here. For example, a low
            // level of 0.1 becomes 25.5 and a high level of 0.9 becomes 229.5.
            float dlo = (float) (255 * jpcol.getLevelsLow());
            float dmid = (float) (255 * jpcol.getLevelsMid());
            float dhi = (float) (255 * jpcol.getLevelsHigh());

            adjustLevels(vChannel, dlo, dmid, dhi);
        }
    }
}
