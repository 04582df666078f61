/*
 * Mutable holder for the BGRA source image, its palette and the per-pixel composition built from
 * them; all three start null, and the setters store references without checks.
 */
package org.op.opencv.palette;

import org.op.opencv.CvContextOwner;
import org.op.opencv.JMat;
import org.op.tools.app.IContext;

public class MatColorData extends CvContextOwner {
	private JMat origImageBgra = null;
	private MatPalette imgPalette = null;
	private MatColorComposition matColCompose = null;

	public MatColorData(final IContext ctx) {
		super(ctx);
	}

	public MatPalette getImgPalette() {
		return imgPalette;
	}

	public MatColorComposition getMatColCompose() {
		return matColCompose;
	}

	public JMat getOrigImageBgra() {
		return origImageBgra;
	}

	public void setImgPalette(final MatPalette imgPalette) {
		this.imgPalette = imgPalette;
	}

	public void setMatColCompose(final MatColorComposition matColCompose) {
		this.matColCompose = matColCompose;
	}

	public void setOrigImageBgra(final JMat origImageBgra) {
		this.origImageBgra = origImageBgra;
	}
}
