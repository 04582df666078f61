/*
 * Applies the effect named in the job's effect part to the frame's mat in place, using the
 * configured opacity and blend mode. A disabled part, an empty frame or an unknown name leaves the
 * image unchanged. Any exception is logged.
 */
package org.op.video.filter;

import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterEffect extends FilterBase {

    private static final String COMPUTINGTIME = JavaApplication.getLabel("cteffect");
    EffectsLibrary efLib = new EffectsLibrary(getContext());

    public FilterEffect(JobPart jp) {
        super(jp);
    }

    @Override
    public String getComputingTimeProcess() {
        return COMPUTINGTIME;
    }

    @Override
    public void process(Image2Process img) {
    	JobPartEffect jpEffect = img.getJobParts().getEffect(); 
        if (!jpEffect.isEnabled()) {
            return;
        }
        if (cvt.isEmpty(img.getMat())) {
            return;
        }

        try {
            String name = jpEffect.getEffectName();
            Effect eff = efLib.getEffect(name);
            if (eff != null) {
                Mat mat = img.getMat();
                // No new mat is set afterwards, so the effect must write its result into this same
                // mat.
                eff.filter(mat, jpEffect.getOpacity(), jpEffect.getBlendMode());
            }

        } catch (Exception ex) {
            log(ex);
        }

    }
}
