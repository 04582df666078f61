/*
 * Shared entry point for GPU kernel denoisers. It skips frames with no output or with noise
 * disabled. Otherwise it passes the subclass's kernel file and method, plus fixed values 0.02 and
 * 0.79, to the subclass, which runs the kernel.
 */
package org.op.video.filter;

import org.op.tools.app.IContext;
import org.op.video.processor.Image2Process;

/**
 * Base for GPU kernel denoise filters.
 *
 */
public abstract class FilterDenoiseSingleGpu extends FilterDenoise {

    protected double strength;

	public FilterDenoiseSingleGpu(IContext ctx, double strength) {
	    super(ctx);
	    this.strength = strength;
	}

    @Override
    public void denoise(Image2Process img) {
        if (img.getOutputMultiplyCount()<1) {return;}

        if (!img.getJobParts().getNoise().isEnabled()) return;

        denoise(img, getKernelFile(), getKernelMethod(), 0.02f, 0.79f);
    }

    abstract protected void denoise(Image2Process img, String kernelFile, String kernelMethod, float r, float s);

    public abstract Object[] getKernelAdditionalParams(float r, float s);

    abstract protected String getKernelFile();

    abstract protected String getKernelMethod();

    /**
     * Radius used by one of the kernels
     *
     * @return
     */
    protected int getRadius() {
        return 9;
    }

    /**
     * Strength used by one of the kernels
     *
     * @return
     */
    protected float getStrength() {
        // Scales the stored strength by 0.05; for example, strength 4 gives 0.2.
        return (float) strength * 0.05f;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

	@Override
	public void setStrength(double strength) {
        this.strength = strength;
	}
}
