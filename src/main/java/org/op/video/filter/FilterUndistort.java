/*
 * Removes lens distortion from frames when the job's fisheye part is enabled. Calibration data
 * comes from the frame's "calibdata" meta entry first, then from the filter's own data, which is
 * set by calibrate, by setCalibData, or from the camera of the current job. process compares the
 * job by reference and reloads the camera calibration when the job changes. It then passes the
 * frame to undistort, which scales the distortion coefficients by the fisheye strength and works
 * in landscape orientation.
 */
package org.op.video.filter;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.opencv.profile.Camera;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class FilterUndistort extends FilterBase {

  private static final String COMPUTINGTIME = JavaApplication
      .getLabel("ctundistort");
  CalibData calibData = null;
  /**
   * Counts frames that reach the calibration step, whether or not calibration data was found for
   * them.
   */
  volatile int frameCnt = 0;
  private Job job = null;

  public FilterUndistort(IContext context) {
    super(context);
  }

  public FilterUndistort(JobPart jp) {
    super(jp);
  }

  public void calibrate(String calibrationFileName) {
    calibData = new Calibrator(getContext()).calibrate(calibrationFileName);
  }

  @Override
  public String getComputingTimeProcess() {
    return COMPUTINGTIME;
  }

  @Override
  public int getReferenceComputeTime() {
    return 100;
  }

  @Override
  public void process(Image2Process img) {

    // Check if set job
    if (img.getJob() != job) {
      setJob(img.getJob());
    }

    if (!img.getJobParts().getFisheye().isEnabled()
        || cvt.isEmpty(img.getMat())) {
      return;
    }

    // If not available, do nothing
    CalibData cd = calibData;
    // Per-frame calibration takes precedence over the filter's own; with neither available the
    // frame is left unchanged.
    if (null != img.getMeta("calibdata")) {
      cd = (CalibData) img.getMeta("calibdata");
    }
    if (null != cd) {
      Mat inM = img.getMat();
      Mat outM = undistort(inM, cd, img.getJobParts().getFisheye()
          .getStrength());
      img.setMat(outM);
    }
    frameCnt++;
  }

  public void setCalibData(CalibData cd) {
    this.calibData = cd;
  }

  /**
   * A job without a camera keeps the previous calibData, while a camera returning null calibration
   * clears it; either way the job is recorded so this lookup runs once per job.
   */
  private void setJob(Job j) {
    try {
      job = j;
      Object cam = job.getJobParts().getFisheye().getCamera();
      if (cam != null) {
        // Retrieve calibration from camera
        CalibData cd = ((Camera) cam).getCalibData();
        setCalibData(cd);
      }
    } catch (Exception ex) {
      log(ex);
    }
  }

  public Mat undistort(Mat img, CalibData cd, double strength) {

    boolean rotate = false;

    FilterRotate filterRotate = null;
    if (getJobPart() != null) {
      filterRotate = new FilterRotate(getJobPart());
    } else {
      filterRotate = new FilterRotate(getContext());
    }

    // Portrait frames are turned 90 degrees first and, after undistorting, turned three more times
    // (270 degrees) to restore their original orientation.
    if (img.height() > img.width()) {
      filterRotate.rotate90(img);
      rotate = true;
    }

    Mat scaledCamera = cd.getScaledCamera(img.size());
    // Scaling happens on a copy so the shared calibration stays untouched; strength 0.5 halves
    // every coefficient, strength 0 makes them all zero.
    Mat distortionCoeffs = cvt.clone(cd.distortionCoeffs);
    Core.multiply(distortionCoeffs, new Scalar(strength), distortionCoeffs);

    Mat outM = cvt.undistort(img, scaledCamera, distortionCoeffs);
    if (rotate) {
      filterRotate.rotate90(outM);
      filterRotate.rotate90(outM);
      filterRotate.rotate90(outM);
    }

    cvt.release(distortionCoeffs);
    cvt.release(scaledCamera);
    return outM;
  }

}
