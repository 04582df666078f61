package org.op.video.filter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterTiltShift extends FilterBase {
  private static final String COMPUTINGTIME = JavaApplication
      .getLabel("cttiltshift");

  // Mask array: size = w*h, values = 0.0 - 1.0
  float[] maskArr = null;

  // Reference to tilt-shift job part for comparing mask array
  JobPartTiltShift maskArrJpTs = null;

  public FilterTiltShift(JobPart jp) {
    super(jp);
  }

  private void add(double[] sum, double[] arr) {
    for (int i = 0; i < sum.length && i < arr.length; i++) {
      sum[i] += arr[i];
    }
  }

  private void createMask(Image2Process img, Mat mat) {

    JobPartTiltShift jpts = img.getJobParts().getTiltShift();

    // The mask is rebuilt only when there is none yet, the frame's pixel count changes, or a
    // different tilt-shift job part object arrives. The comparison is by reference, so edits made
    // to the same object keep the old mask.
    if (maskArr == null || maskArr.length != (mat.width() * mat.height())
        || maskArrJpTs != jpts) {

      try {

        // Set mask alpha to match a T&S gradient image...

        double angle = (jpts.getAlpha() - 90) * Math.PI / 180;
        double size = jpts.getSize();
        int x = (int) (jpts.getX() * mat.width());
        int y = (int) (jpts.getY() * mat.height());
        // Both offsets are scaled by frame width, so size is a fraction of width. Example: width
        // 1000, size 0.2, alpha 90 gives angle 0, dx 200, dy 0, so the gradient spans 400 px
        // horizontally through (x, y).
        int dx = (int) (Math.cos(angle) * size * mat.width());
        int dy = (int) (Math.sin(angle) * size * mat.width());

        // Set T&S blur mask alpha values...
        BufferedImage biMask = new BufferedImage(mat.width(), mat.height(),
            BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = (Graphics2D) biMask.getGraphics();
        Point start = new Point(x + dx, y + dy);
        Point end = new Point(x - dx, y - dy);
        // The colours run white, black, black, black, white, so the middle 40% to 60% stays black
        // and the ends fade to white. In the example that is an 80 px black band. Past the end
        // points the paint keeps white. LinearGradientPaint throws when start equals end (size 0),
        // which lands in the catch below.
        Paint gradientPaint = new LinearGradientPaint(start, end, new float[] {
            0.0f, 0.4f, 0.5f, 0.6f, 1.0f }, new Color[] { Color.white,
            Color.black, Color.black, Color.black, Color.white });
        graphics.setPaint(gradientPaint);
        graphics.fillRect(0, 0, biMask.getWidth(), biMask.getHeight());
        graphics.dispose();

        // Set Mat to be used for computing mask array...
        Mat maskMat = cvt.getMat(biMask);

        // Determine mask array values
        MaskMakerCv maskMaker = new MaskMakerCv(getContext());
        maskArr = maskMaker.getMask(maskMat);
        maskArrJpTs = jpts;

        // Cleanup!
        cvt.release(maskMat);
      } catch (Exception ex) {
        // On failure maskArr keeps its previous value, which is null on the first frame.
        // maskArrJpTs is not updated, so the next frame tries again.
        log("FilterTiltShift.createMask(): " + ex.getMessage());
      }
    }
  }

  @Override
  public String getComputingTimeProcess() {
    return COMPUTINGTIME;
  }

  @Override
  public void process(Image2Process img) {
    JobPartTiltShift jpts = img.getJobParts().getTiltShift();
    // A disabled filter or empty frame leaves the image untouched and builds no mask.
    if (!jpts.isEnabled() || cvt.isEmpty(img.getMat())) {
      return;
    }

    createMask(img, img.getMat());
    if (jpts.isHiQuality()) {
      tiltShiftLoQ(img);
    } else {
      tiltShiftLoQ(img);
    }
  }

  private void reset(double[] arr) {
    for (int i = 0; i < arr.length; i++) {
      arr[i] = 0.0;
    }
  }

  private void tiltShiftHiQ(Image2Process img) {
    long startTime = System.currentTimeMillis();
    Mat mat = img.getMat();
    JobPartTiltShift ts = img.getJobParts().getTiltShift();
    double strength = ts.getStrength();
    // Scale the strength based on the size of the original image.
    strength = strength / img.getJob().getOriginalSize().width
        * img.getMat().size().width;

    // Variables to keep memory allocation minimal.
    int row = 0;
    int col = 0;
    int nr = 0;
    int nc = 0;
    int count = 0;
    int locrad = 0;
    double locstr = strength;
    double[] locsum = new double[3];

    // Algorithm - For each pixel in image: take average of window around pixel.
    // Replace value of the pixel in dest img with the average.
    for (row = 0; row < mat.rows(); row++) {
      for (col = 0; col < mat.cols(); col++) {

        // Compute the blur radius for the local section
        locstr = strength * maskArr[row * mat.cols() + col];
        locrad = 2 * (int) Math.round(locstr) + 1;

        // Start row one up and col one left of pixel.
        reset(locsum);
        count = 0;
        for (nr = Math.max(0, row - locrad); nr < mat.rows()
            && nr <= row + locrad; nr++) {
          for (nc = Math.max(0, col - locrad); nc < mat.cols()
              && nc <= col + locrad; nc++) {
            add(locsum, mat.get(nr, nc));
            count++;
          }
        }
        if (count > 0) {
          locsum[0] /= count;
          locsum[1] /= count;
          locsum[2] /= count;
          mat.put(row, col, locsum);
        }
      }
    }
    long endTime = System.currentTimeMillis();
    System.out.println("t/s hiq: " + (endTime - startTime) + "ms");
  }

  private void tiltShiftLoQ(Image2Process img) {

    // Data
    JobPartTiltShift ts = img.getJobParts().getTiltShift();
    double strength = ts.getStrength();
    // Scale the strength based on the size of the original image.
    strength = strength / img.getJob().getOriginalSize().width
        * img.getMat().size().width;

    // Create the blurred image
    int r = 2 * (int) Math.round(strength) + 1;

    // Strength is rescaled from the original width to the current one, then turned into an odd
    // kernel size as GaussianBlur requires. Example: strength 10, original 4000, current 1000
    // gives 2.5, rounded to 3, kernel 7x7.
    Mat blurred = img.getMat().clone();
    Imgproc.GaussianBlur(img.getMat(), blurred, new Size(r, r), 0);
    if (ts.isZoom()) {
      zoom(img, blurred);
    }

    // Merge originl and blurred images using the mask.
    ImageBlending ib = new ImageBlending();
    // maskArr gives the per-pixel weight between the original and the blurred frame. The result is
    // written into img's Mat.
    ib.normal(img.getMat(), null, blurred, 1.0f, maskArr);

    // Cleanup
    cvt.release(blurred);
  }

  private void zoom(Image2Process img, Mat blurred) {
    JobPartTiltShift ts = img.getJobParts().getTiltShift();

    // Center of radial blur
    double center_x = blurred.width() * ts.getX();
    double center_y = blurred.height() * ts.getY();

    // Blur
    double blur = 0.005;
    // Example: strength 20 gives 0.01, so a pixel 500 px from the centre samples 5 px outward in
    // one map and 5 px inward in the other.
    blur = ts.getStrength() * 0.0005;

    // Maps
    Mat growMapx = cvt.createMat(blurred.size(),
        org.opencv.core.CvType.CV_32FC1);
    Mat growMapy = growMapx.clone();

    Mat shrinkMapx = growMapx.clone();
    Mat shrinkMapy = growMapx.clone();

    // Mat.put takes row then column, hence (y, x).
    for (int x = 0; x < growMapx.width(); x++) {
      for (int y = 0; y < growMapx.height(); y++) {
        growMapx.put(y, x, x + ((x - center_x) * blur));
        growMapy.put(y, x, y + ((y - center_y) * blur));
        shrinkMapx.put(y, x, x - ((x - center_x) * blur));
        shrinkMapy.put(y, x, y - ((y - center_y) * blur));
      }
    }

    // Average a grown and a shrunk copy repeatedly to get a radial blur
    int iterations = 5;
    Mat tmp1 = blurred.clone();
    Mat tmp2 = blurred.clone();
    // Each pass remaps the previous result, so the five passes compound the smear along rays from
    // the centre. BORDER_REPLICATE fills samples outside the frame with edge pixels.
    for (int i = 0; i < iterations; i++) {
      Imgproc.remap(blurred, tmp1, growMapx, growMapy,
          Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE,
          new Scalar(1));
      Imgproc.remap(blurred, tmp2, shrinkMapx, shrinkMapy,
          Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE,
          new Scalar(1));
      Core.addWeighted(tmp1, 0.5, tmp2, 0.5, 0, blurred);
    }

    // Cleanup
    cvt.release(tmp1);
    cvt.release(tmp2);
    cvt.release(growMapx);
    cvt.release(growMapy);
    cvt.release(shrinkMapx);
    cvt.release(shrinkMapy);

  }
}
