/*
 * Converts a decoded frame into a JavaFX Image and stores it on the Image2Process as meta under
 * "originalframe". The source is a BufferedImage, an OpenCV Mat, or, when no object is passed, the
 * Mat that i2p already holds.
 */
package org.op.video.player;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.ImageTools;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.IVideoFramesReaderMetaGenerator;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class MetaGeneratorOriginalFxImage extends ContextOwner  implements	IVideoFramesReaderMetaGenerator {

	ImageTools imgt=new ImageTools(this.getContext());
	FxCvTools fxcvt=FxCvTools.getInstance(getContext());
	
	public MetaGeneratorOriginalFxImage(IContext ctx) {
		super(ctx);
	}

	@Override
	public void generateMeta(Image2Process i2p, Object biOrMat) {
		if (i2p==null)return;
		// With no source object, the image comes from i2p's own Mat; if that is null as well,
		// nothing is stored.
		if (biOrMat==null) {
			if (i2p.getMat()!=null){
				 Image image = fxcvt.getImage(i2p.getMat());
				
				i2p.setMeta("originalframe", image);
			}
			return;
		}
		if (biOrMat instanceof BufferedImage){
			BufferedImage bi = (BufferedImage) biOrMat;
			// The null second argument lets SwingFXUtils create a new writable image.
			Image img = SwingFXUtils.toFXImage(bi, null);
			i2p.setMeta("originalframe", img);
		} else {
			// Any object that is not a BufferedImage is cast to Mat, so other types throw
			// ClassCastException.
			Mat m=(Mat)biOrMat;
			 Image image = fxcvt.getImage(m);
			
			i2p.setMeta("originalframe", image);
		}
	}

}
