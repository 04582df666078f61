/*
 * Supplies a centered watermark at 20% opacity for beta and trial builds. Both images are loaded
 * once from resource paths given by AppFace. Beta builds use the beta image and all other builds
 * use the trial image. isPaintWatermark decides from the build type and license level, and it
 * caches a decision not to paint.
 */
package org.op.video.filter;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.JobLiteLicenseChecker;
import org.opencv.core.Size;

/**
 * Watermark an image for demo or beta builds.
 */
public class FilterWatermarkBetaDemo extends FilterWatermark {
  private static final float ALPHA = 0.2f;
  private static final float WIDTH = 0.75f; // [0,1]
  static BufferedImage WATERMARK_TRIAL = null;
  static BufferedImage WATERMARK_BETA = null;
  static {
    try {
      // A failed load leaves that image null, and hasWatermark then reports no watermark for the
      // matching build.
      String watermarkpath = AppFace.get().getWatermarkDemo();
      InputStream stream = FilterWatermarkBetaDemo.class
          .getResourceAsStream(watermarkpath);
      WATERMARK_TRIAL = new ResourceLoader(ContextFactory.getRoot())
          .getImage(stream);
    } catch (Exception ex) {
      WATERMARK_TRIAL = null;
    }
    try {
      String watermarkpath = AppFace.get().getWatermarkBeta();
      InputStream stream = FilterWatermarkBetaDemo.class
          .getResourceAsStream(watermarkpath);
      WATERMARK_BETA = new ResourceLoader(ContextFactory.getRoot())
          .getImage(stream);
    } catch (Exception ex) {
      WATERMARK_BETA = null;
    }
  }

  private final JobLiteLicenseChecker jobLiteLicenseChecker;
  private boolean isNoPaintRequired = false;

  public FilterWatermarkBetaDemo(IContext ctx) {
    super(ctx);
    jobLiteLicenseChecker = JobLiteLicenseChecker.getInstance(getContext());
  }

  @Override
  protected float getAlpha() {
    return ALPHA;
  }

  private int getBorderSpacing(Size imageSize) {
    return (int) (0.02 * Math.min(imageSize.width, imageSize.height));
  }

  @Override
  protected double getScale(Size imageSize) {
    // Aims for three quarters of the frame width, measured against the trial image's width and
    // clamped to [0.05, 1.0]. For example, a 640-pixel frame with a 1000-pixel image gives 0.48,
    // while a 1920-pixel frame gives 1.44, which is clamped to 1.0.
    double ratio = WIDTH * imageSize.width / WATERMARK_TRIAL.getWidth();
    return MathTools.clamp(ratio, 0.05, 1.0);
  }

  @Override
  protected BufferedImage getWatermarkBufImg() {
    if (getContext().getApp().isBetaVersion()) {
      return WATERMARK_BETA;
    } else {
      return WATERMARK_TRIAL;
    }
  }

  @Override
  protected int getWmX(Size imageSize, int wmWidth) {
    // Centers horizontally; a 1920-wide frame with a 1000-wide watermark gives x = 460.
    return (int) (imageSize.width - wmWidth) / 2;
  }

  @Override
  protected int getWmY(Size imageSize, int wmHeight) {
    return (int) (imageSize.height - wmHeight) / 2;
  }

  @Override
  protected boolean hasWatermark() {
    return getWatermarkBufImg() != null;
  }

  @Override
  public boolean isPaintWatermark(Job job) {
    if (FilterWatermarkBetaDemoConsts.NO_WATERMARKS) {
      // Option: NO WATERMARKS
      return false;
    } else if (getContext().getApp().isBetaVersion()) {
      return true;
    } else if (isNoPaintRequired) {
      return false;
    } else {
      int licenseLevel = getContext().getApp().getLicenseLevel();
      // At level 0 the flag stays false, so every call paints and repeats this check.
      if (licenseLevel == 0) {
        isNoPaintRequired = false;
      } else if (licenseLevel == 2) {
        // Lite license: paint if the job uses a paid feature.
        isNoPaintRequired = !jobLiteLicenseChecker
            .hasPaidFeatureWithLiteLicense(job);
      } else {
        // Any other license level: no watermark.
        isNoPaintRequired = true;
      }
      return !isNoPaintRequired;
    }
  }
}
