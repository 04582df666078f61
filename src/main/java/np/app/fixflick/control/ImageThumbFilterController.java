/*
 * Base for thumbnail controllers that show an OpenCV Mat in an ImageView supplied by the subclass.
 * downsizeMat shrinks a Mat to the view's fit box. The two getImageShowing methods compute how
 * much of that box the image really fills when scaled with its aspect ratio kept. i2p, originalMat
 * and isUpdatingFilters are state left to subclasses.
 */
package np.app.fixflick.control;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

abstract class ImageThumbFilterController extends CvContextOwner {
    
    class Delta { double x = 0, y = 0; }
    
    protected Image2Process i2p;
    protected Mat originalMat = null;
    protected boolean isUpdatingFilters = false;
    
    protected abstract ImageView getImageView();

    
    public ImageThumbFilterController(IContext ctx) {
        super(ctx);
    }
    
    /**
     * Resizes only when both width and height exceed the fit box; if just one exceeds it, the Mat
     * comes back unchanged. When resized, the passed Mat is released, so callers must use only the
     * returned one.
     */
    protected Mat downsizeMat(Mat m) {
        int mw = m.width();
        double fw = getImageView().getFitWidth();
        int mh = m.height();
        double fh = getImageView().getFitHeight();
        
        if (mw > fw && mh > fh) {
            Size s = cvt.fitIn(mw, mh, fw, fh);
            Mat m2 = cvt.resize(m, s);
            cvt.release(m);
            m = m2;
        }
        return m;
    }
    
    protected double getImageShowingHeight() {
        Image img = getImageView().getImage();
        if (img == null) {
            return 1d; // if no image, can't divide for 0
        }
        
        double imgAspect = img.getWidth() / img.getHeight();

        double fitW = getImageView().getFitWidth();
        double fitH = getImageView().getFitHeight();
        double fitAspect = fitW / fitH;
        
        // Example: a 400x200 image (aspect 2) in a 150x120 box (aspect 1.25) gives 2 >= 1.25, so
        // the height is min(150/2, 120) = 75. Taller images keep the full 120.
        double showHeight = fitH;
        if (imgAspect >= fitAspect) { // image fills the whole thumb width
            showHeight = Math.min(fitW / imgAspect, fitH);
        }
        return showHeight;
    }
    
    protected double getImageShowingWidth() {
        Image img = getImageView().getImage();
        if (img == null) {
            return 1d; // if no image, can't divide for 0
        }
        
        double imgAspect = img.getWidth() / img.getHeight();
        
        double fitW = getImageView().getFitWidth();
        double fitH = getImageView().getFitHeight();
        double fitAspect = fitW / fitH;

        // Example: a 100x200 image (aspect 0.5) in a 150x120 box gives 0.5 < 1.25, so the width is
        // min(150, 120*0.5) = 60. Wider images keep the full 150.
        double showWidth = fitW;
        if (imgAspect < fitAspect) {
            showWidth = Math.min(fitW, fitH * imgAspect);
        }
        
        return showWidth;
    }

}
