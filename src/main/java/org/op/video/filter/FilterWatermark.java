/*
 * Overlays a translucent watermark image on frames, with subclasses supplying the source image,
 * opacity, scale and position and deciding per job whether to paint. process checks hasWatermark
 * and isPaintWatermark, then draws the watermark, scaled for the frame size, onto an AWT copy of
 * the frame. It copies the result back into the frame's Mat. The source image is converted to a
 * Mat once, and a scaled copy is cached for each frame size.
 */
package org.op.video.filter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public abstract class FilterWatermark extends FilterBase {
  private static final String COMPTIME_TEXT = JavaApplication
      .getLabel("watermark");

  /**
   * Keyed by frame size, so each resolution resizes the watermark only once; entries are kept for
   * the filter's lifetime.
   */
  private final HashMap<Size, BufferedImage> scaledWatermarks = new HashMap<>();

  /** Buffered watermark mat */
  private Mat watermarkMat = null;

  public FilterWatermark(IContext ctx) {
    super(ctx);
  }

  public FilterWatermark(JobPart jpParent) {
    super(jpParent);
  }

  protected abstract float getAlpha();

  @Override
  public String getComputingTimeProcess() {
    return COMPTIME_TEXT;
  }

  protected abstract double getScale(Size imageSize);

  private BufferedImage getScaledWatermark(Size imageSize) {
    // If the watermark Mat is null nothing is stored, so null is returned and the lookup is
    // retried on the next call.
    if (!scaledWatermarks.containsKey(imageSize)) {
      Mat wm = getWatermarkMat();
      if (wm != null) {
        double scale = getScale(imageSize);
        // The single factor from getScale applies to both axes, which preserves the watermark's
        // aspect ratio.
        Mat resized = cvt.resize(wm, new Size(scale * wm.size().width, scale
            * wm.size().height));
        scaledWatermarks.put(imageSize, cvt.getImage(resized));
        cvt.release(resized);
      }
    }
    return scaledWatermarks.get(imageSize);
  }

  protected abstract BufferedImage getWatermarkBufImg();

  protected Mat getWatermarkMat() {
    if (null == watermarkMat) {
      watermarkMat = cvt.getMat(getWatermarkBufImg(), true);
    }
    return watermarkMat;
  }

  protected abstract int getWmX(Size imageSize, int wmWidth);

  protected abstract int getWmY(Size imageSize, int wmHeight);

  protected abstract boolean hasWatermark();

  protected abstract boolean isPaintWatermark(Job job);

  @Override
  public void process(Image2Process img) {
    if (!hasWatermark() || null == img || !isPaintWatermark(img.getJob())) {
      return;
    }

    // Image to draw the watermark onto
    Mat mat = img.getMat();
    if (cvt.isEmpty(mat)) {
      return;
    }
    BufferedImage bufImg = cvt.getImage(mat);

    Graphics2D g2d = bufImg.createGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    BufferedImage scaledWm = getScaledWatermark(mat.size());
    // SRC_OVER with the subclass alpha blends the watermark over the frame at that opacity instead
    // of replacing the pixels.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
        getAlpha()));
    g2d.drawImage(scaledWm, getWmX(mat.size(), scaledWm.getWidth()),
        getWmY(mat.size(), scaledWm.getHeight()), null);
    g2d.dispose();

    // Write over img Mat
    Mat watermarkedMat = cvt.getMat(bufImg);
    // Copying into the existing Mat updates the frame's pixels in place rather than handing the
    // image a new Mat.
    watermarkedMat.copyTo(img.getMat());

    // Cleanup
    cvt.release(watermarkedMat);
  }
}
