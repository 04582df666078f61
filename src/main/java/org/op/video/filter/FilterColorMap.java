/*
 * Recolors a frame using the color-map job part's map and composition, and can optionally remove
 * JPEG artifacts. The result is scaled back to the input size before it replaces the image's mat.
 * Missing or disabled settings, or an empty frame, leave the image unchanged.
 */
package org.op.video.filter;

import org.op.opencv.JMat;
import org.op.opencv.palette.ColorReplacement;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterColorMap extends FilterBase {

    public static final String COMPUTINGTIME = "Color Map";
    JobPartColorMap jpcm;

    public FilterColorMap(JobPart jp) {
        super(jp);
        // The job part must be a JobPartColorMap, or this cast throws.
        jpcm = (JobPartColorMap) jp;
    }

    @Override
    public String getComputingTimeProcess() {
        return COMPUTINGTIME;
    }

    @Override
    public void process(Image2Process img) {
        if (jpcm == null || !jpcm.isAvailable() || !jpcm.isEnabled() || jpcm.getColorMap() == null || jpcm.getOrigImageBgra() == null || cvt.isEmpty(img.getMat())) {
            return;
        }

        Mat in = img.getMat();
        Mat mappedMat = new ColorReplacement().replaceColors(getContext(), in, jpcm.getMatColorComposition(), jpcm.getColorMap());
        if (jpcm.doRemoveJpegArtifacts()) {
            JMat artifact = cvt.removeJpegArtifacts(mappedMat);
            cvt.release(mappedMat);
            mappedMat = artifact;
        }

        // If the mapping result is empty, the original mat stays on the image.
        if (!cvt.isEmpty(mappedMat)) {
            //correct size scalings
            if (in.width() != mappedMat.width() || in.height() != mappedMat.height()) {
                try {
                    Mat resized = cvt.resize(mappedMat, in.size());
                    cvt.release(mappedMat);
                    mappedMat = resized;
                } catch (Exception ex) {
                    // If resizing fails, the mapped mat still replaces the image at its unscaled
                    // size.
                    ex.printStackTrace();
                }
            }

            img.setMat(mappedMat);
        }

    }

}
