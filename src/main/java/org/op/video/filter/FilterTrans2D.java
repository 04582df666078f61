package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.track.Trans2D;
import org.op.tools.app.IContext;
import org.op.video.job.jobparts.JobPart;

public abstract class FilterTrans2D extends FilterBase {

  public FilterTrans2D(IContext ctx) {
    super(ctx);
  }

  public FilterTrans2D(JobPart jpParent) {
    super(jpParent);
  }

  /**
   * Returns a crop inside w x h that leaves out the empty corners from rotating by t2d.getA()
   * radians and shifting by t2d's x and y.
   */
  public Rectangle calcRect(double w, double h, Trans2D t2d,
      boolean keepAspectRatio) {

    // 1. Determine width and height of an rotated, centered rectangle
    Rectangle rotrect = null;
    if (keepAspectRatio) {
      // Rectangle with same aspect ratio as cfg image
      double aDeg = t2d.getA() * 180.0 / Math.PI;
      rotrect = getLargestRectangleKeepingAspectRatio(w, h, aDeg);
    } else {
      // Largest rectangle
      rotrect = getLargestRectangle(w, h, t2d.getA());
    }

    // 2. Determine required crop offsets
    double lBorder = Math.max(0, t2d.getX()) + (w - rotrect.width) / 2.0;
    double rBorder = Math.max(0, -t2d.getX()) + (w - rotrect.width) / 2.0;
    double tBorder = Math.max(0, t2d.getY()) + (h - rotrect.height) / 2.0;
    double bBorder = Math.max(0, -t2d.getY()) + (h - rotrect.height) / 2.0;

    double xBorder = Math.max(lBorder, rBorder);
    double yBorder = Math.max(bBorder, tBorder);
    // Capping each border at half the size minus 5 keeps the crop at least about 10 px wide and
    // high, or 9 after rounding an odd size.
    xBorder = Math.min(xBorder, w / 2 - 5);
    yBorder = Math.min(yBorder, h / 2 - 5);

    // 3. Round
    xBorder = Math.round(xBorder);
    yBorder = Math.round(yBorder);

    // 4. Determine draw rectangle
    Rectangle r = new Rectangle((int) xBorder, (int) yBorder,
        (int) (w - (2 * xBorder)), (int) (h - (2 * yBorder)));

    // 5. Adjust aspect ratio to final image
    if (keepAspectRatio) {
      r = fixAspectRatio(w, h, r);
    }

    // Done!
    return r;
  }

  /**
   * Trims the rectangle on one axis to the w/h aspect and centres it in the old one. Example: w
   * 1920, h 1080 (1.78) and a 1000x500 rect (2.0) give width 888 at x offset +55. An equal aspect
   * is returned unchanged.
   */
  protected Rectangle fixAspectRatio(double w, double h, Rectangle rect) {
    double rw = rect.width;
    double rh = rect.height;
    double rx = rect.x;
    double ry = rect.y;

    double newAspect = rw / rh;
    double oldAspect = w / h;

    // Check aspect ratio
    if (newAspect > oldAspect) {
      // 1. Scale new rectangle to old size
      rw = rh * oldAspect;

      // 2. Adjust rectangle x-offset
      rx += (rect.width - rw) / 2;
    } else if (newAspect < oldAspect) {
      // 1. Scale new rectangle to old size
      rh = rw / oldAspect;

      // 2. Adjust rectangle y-offset
      ry += (rect.height - rh) / 2;

    }
    return new Rectangle((int) rx, (int) ry, (int) rw, (int) rh);
  }

  /**
   * Only width and height are meaningful; the rectangle sits at the origin. Absolute sin and cos
   * make the sign of the angle irrelevant.
   */
  private Rectangle getLargestRectangle(double w, double h, double aRad) {
    double wr = 0, hr = 0;
    // long side
    // length = 2x + 2y∙cot(θ) = l
    // short side
    // length = 2y + 2x∙cot(θ) = s
    // wr = x + y∙cot(θ)
    // hr = y + x∙cot(θ)
    // when w>h
    // wr/w = cos(θ) + sin(θ)∙cot(θ)
    // hr/h = 1
    // lr/w = 1
    // sr/h = sin(θ) + cos(θ)∙cot(θ)

    // trivial cases
    boolean widthIsLonger = w >= h;
    double longSide = Math.max(w, h);
    double shortSide = Math.min(w, h);
    // Use non-negative sin/cos
    double sinA = Math.abs(Math.sin(aRad));
    double cosA = Math.abs(Math.cos(aRad));

    // Example: a 100x100 image at 45 degrees gives 100 <= 100, the half-constrained case, with wr
    // = hr = 50 / 0.707, about 71.
    if (shortSide <= 2. * sinA * cosA * longSide) {
      // half constrained case: two crop corners touch the longer side,
      // the other two corners are on the mid-line parallel to the longer line
      double x = 0.5 * shortSide;
      if (widthIsLonger) {
        wr = x / sinA;
        hr = x / cosA;
      } else {
        wr = x / cosA;
        hr = x / sinA;
      }
    } else {
      // fully constrained case: crop touches all 4 sides
      double cos2A = cosA * cosA - sinA * sinA;
      wr = (w * cosA - h * sinA) / cos2A;
      hr = (h * cosA - w * sinA) / cos2A;
    }

    Rectangle rect = new Rectangle(0, 0, (int) Math.round(wr),
        (int) Math.round(hr));
    return rect;
  }

  private Rectangle getLargestRectangleKeepingAspectRatio(double imageWidth,
      double imageHeight, double aDeg) {

    Rectangle rect = null;

    // given
    final double rotateAngleDeg = aDeg % 180.0;

    // ensure positive angle between [0 - 180)
    double rotateAngleDegPositive = rotateAngleDeg;
    if (rotateAngleDegPositive < 0) {
      rotateAngleDegPositive += 360;
      rotateAngleDegPositive %= 180;
    }

    final double imgWidth = imageWidth;
    final double imgHeight = imageHeight;

    // trivial cases
    if (rotateAngleDegPositive == 0.0 || rotateAngleDegPositive == 180.0) {
      rect = new Rectangle(0, 0, (int) imgWidth, (int) imgHeight);
      return rect;
    }
    // At 90 degrees the image fits turned on its side with the same aspect. Example: 1920x1080
    // gives 1080x607.
    if (rotateAngleDegPositive == 90.0) {
      double aspect = imgWidth / imgHeight;
      if (imgHeight < imgWidth) {
        rect = new Rectangle(0, 0, (int) imgHeight, (int) (imgHeight / aspect));
        return rect;
      } else {
        rect = new Rectangle(0, 0, (int) (aspect * imgWidth), (int) imgWidth);
        return rect;
      }
    }

    // convert [90, 180) to [90, 0) range, i.e. range between 0 to 90
    if (rotateAngleDegPositive > 90.0) {
      rotateAngleDegPositive = 90 - (rotateAngleDegPositive - 90);
    }

    // trig functions of the rotate angle
    double rotateAngle = Math.toRadians(rotateAngleDegPositive);
    double sinRotAng = Math.sin(rotateAngle);
    double cosRotAng = Math.cos(rotateAngle);
    double tanRotAng = Math.tan(rotateAngle);

    // coordinates of 4 corners of the original image
    // assuming top-left corner is at origin
    double x1 = imgHeight * sinRotAng;
    double y1 = 0;
    double x2 = x1 + imgWidth * cosRotAng;
    double y2 = imgWidth * sinRotAng;
    double x3 = x2 - x1;
    double y3 = y2 + imgHeight * cosRotAng;
    double x4 = 0;
    double y4 = y3 - y2;

    // mid point of diagonal (also the center of the rotation)
    double midx = x2 / 2.0;
    double midy = y3 / 2.0;

    // corners of destination rectangle
    // while keeping the aspect ratio
    double imgAngle = Math.atan(imgHeight / imgWidth);
    double imgRotAngle = Math.atan(imgWidth / imgHeight);
    double tanImgAng = Math.tan(imgAngle);
    double tanImgRotAng = Math.tan(imgRotAngle);
    double ibx1 = midy / tanImgAng + midx;
    double ibx2 = midy * tanImgAng + midx;

    // intersection of rotated edge and image diagonal
    // constants in line equation; slope and offset
    double lineSlope;
    double lineOffset;
    double otherSlope;
    double otherOffset;

    lineSlope = y2 / x3;
    lineOffset = tanRotAng * -x1;
    otherSlope = -imgHeight / imgWidth;
    otherOffset = tanImgAng * ibx1;
    {
      // The rotated top edge is intersected with two lines through the centre sloped by the image
      // aspect. The distances from the centre give two half-sizes that keep the aspect ratio.
      double ix1 = (otherOffset - lineOffset) / (lineSlope - otherSlope);
      double iy1 = lineSlope * ix1 + lineOffset;

      otherSlope = -imgWidth / imgHeight;
      otherOffset = tanImgRotAng * ibx2;
      double ix2 = (otherOffset - lineOffset) / (lineSlope - otherSlope);
      double iy2 = lineSlope * ix2 + lineOffset;

      double radx1 = Math.abs(midx - ix1);
      double rady1 = Math.abs(midy - iy1);

      double radx2 = Math.abs(midx - ix2);
      double rady2 = Math.abs(midy - iy2);

      Rectangle rect1 = new Rectangle((int) Math.round(midx - radx1),
          (int) Math.round(midy - rady1), (int) Math.round(radx1 * 2.0),
          (int) Math.round(rady1 * 2.0));
      Rectangle rect2 = new Rectangle((int) Math.round(midx - radx2),
          (int) Math.round(midy - rady2), (int) Math.round(radx2 * 2.0),
          (int) Math.round(rady2 * 2.0));

      // take the wider of the two windows
      rect = (radx1 > radx2) ? rect1 : rect2;
    }

    return rect;
  }
}
