/*
 * Loads a still image for a job and wraps it in an Image2Process. The wrapper carries meta entries
 * for the crop size, the size as read and, when the job has a fisheye camera, its calibration
 * data. getCropSize derives the crop from that camera's sensor size and coverage.
 */
package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class ImageReader {

    /**
     * Works in landscape orientation and swaps back for portrait images. With coverage > 0, a
     * 4000x3000 image at coverage 0.8 on a 36x24 sensor gives width 5000 and height max(3333,
     * 3000) = 3333. With coverage <= 0 the sensor size is returned unswapped, and without a camera
     * the result is null.
     */
    public static Size getCropSize(Job job, Mat image) {
        boolean rotate = false;
        Size size = image.size();
        if (size.width < size.height) {
            rotate = true;
            size = new Size(size.height, size.width);
        }

        Camera cam = job.getJobParts().getFisheye().getCamera();
        if (cam != null) {
            Size sensor = cam.getSensorSize();
            double coverage = cam.getCoverage();
            if (coverage > 0) {
                double cropw = Math.round(size.width / coverage);
                double sensorAspect = sensor.width / sensor.height;
                double croph = Math.max(Math.round(cropw / sensorAspect), size.height);
                if (!rotate) {
                    return new Size(cropw, croph);
                } else {
                    return new Size(croph, cropw);
                }
            } else {
                return sensor;
            }
        }
        return null;
    }

    public Image2Process createI2p(Job j, Mat img) {

        Image2Process i2p = new Image2Process(0, 0, img, j);
        Size cropSize = getCropSize(j, img);
        // Receives null when the job has no camera.
        i2p.setMeta("cropsize", cropSize);
        i2p.setMeta("originalreadsize", img.size());
        Camera camera = j.getJobParts().getFisheye().getCamera();
        if (camera != null) {
            i2p.setMeta("calibdata", camera.getCalibData());
        }
        return i2p;
    }

    public Image2Process read(Job j) {
        Mat image = CvTools.getInstance(j.getContext()).loadImage(j.getInputFile().getReadFileName());
        Image2Process i2p = createI2p(j, image);

        return i2p;
    }
}
