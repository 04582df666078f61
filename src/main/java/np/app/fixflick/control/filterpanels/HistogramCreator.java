/*
 * Draws a job's histogram as a bar-chart image. It uses histogram data already stored in the job's
 * analysis data. Only for still-image input with no stored data does it first run a histogram
 * analyzer to fill that data. Each bin becomes a bar scaled so the largest bin reaches the full
 * canvas height, and the canvas is snapshotted into an Image. Any exception makes the result null.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.op.tools.misc.ArrayTools;
import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.job.Job;

public class HistogramCreator {

	private long[] computeImageHistogram(Job jobModel) {
		// let the histogram analyzer fill the job's analysis data, then read it back
		FrameAnalyzerHistogram fah = new FrameAnalyzerHistogram(jobModel.getContext(), 0.0003, null);
		fah.calcHistogramImage(jobModel);
		return jobModel.getAnalysisData().getHistogramHist();
	}

	public Image createHistogramImage(Job jobModel) {
		Image img = null;
		try {
			long[] hist = jobModel.getAnalysisData().getHistogramHist();
			// For non-image input without stored data, hist stays null and the method returns
			// null.
			if (hist == null) {
				if (jobModel.getInputFile().isImage()) {
					hist = computeImageHistogram(jobModel);
				}
			}
			if (hist != null) {
				// visualize
				int pixelsmultiply = 2;
				// The canvas is 512 by 200 pixels. Each bin is a 2-pixel-wide bar, so bins after
				// the 256th are not drawn.
				int w = pixelsmultiply * 256;
				int h = pixelsmultiply * 100;
				Color fgColor = new Color(245 / 255d, 246 / 255d, 240 / 255d, 1d);
				Color bgColor = new Color(75 / 255d, 83 / 255d, 88 / 255d, 1d);

				Canvas canvas = new Canvas(w, h);
				GraphicsContext gc = canvas.getGraphicsContext2D();
				gc.setFill(bgColor);
				gc.fillRect(0, 0, w, h);

				double maxVal = ArrayTools.getMax(hist);
				for (int i = 0; i < w && i < pixelsmultiply * hist.length; i += pixelsmultiply) {
					// Bars are scaled against the largest bin: with h 200 and maxVal 1000, a bin
					// of 250 draws a 50-pixel bar from y 150 down to the bottom edge.
					double barHeight = (h * hist[(i / pixelsmultiply)]) / maxVal;
					gc.setFill(fgColor);
					gc.fillRect(i, h - barHeight, pixelsmultiply, barHeight);
				}
				// Canvas.snapshot must run on the JavaFX application thread. Anywhere else it
				// throws, and the catch below returns null.
				img = canvas.snapshot(null, null);
			}
			return img;
		} catch (Exception ex) {
			return null;
		}
	}

}
