/*
 * Adds a mask image layer to the video player that copies the video's flips and rotation from the
 * job's rotate/crop settings and matches its size to the video image. The mask is resized whenever
 * the video's fit size changes and after every filter update, and it is left out of zooming. The
 * state checks read the settings inside try blocks, so a missing job or setting counts as "no
 * transform".
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.video.job.jobparts.JobPartRotate;

public class VideoPlayerVWithMask extends VideoPlayerV {
  @FXML public ImageView fxImgMask;
  
  public VideoPlayerVWithMask(IContext ctx) { super(ctx); }
  
  private JobPartRotate getJpRc() { return job.getJobParts().getRotateCrop();  }
  @Override
  public ImageView[] getZoomableImageViews() {
    return new ImageView[] {fxImgVideo}; // fxImgMask ignored
  }
  private void handleImgVideoResized() {
    // Parent bounds include the video view's transforms, so they give the size the video takes on
    // screen.
    double h = fxImgVideo.getBoundsInParent().getHeight();
    double w = fxImgVideo.getBoundsInParent().getWidth();    
    // With a 90-degree rotation, width and height are swapped before the mask is rotated, e.g. a
    // 640x360 video gives the mask fitWidth 360 and fitHeight 640.
    if (isRotate90()) {
      fxImgMask.setFitHeight(w);
      fxImgMask.setFitWidth(h);
    } else {
      fxImgMask.setFitHeight(h);
      fxImgMask.setFitWidth(w);
    }
  }
  @Override
  public void initialize() {
    super.initialize();
    ChangeListener<Number> listener =  new ChangeListener<Number>() {
      @Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        handleImgVideoResized();
      }
    };
    // The base class binds these fit properties to the image box, so box resizes reach
    // handleImgVideoResized through these listeners.
    fxImgVideo.fitWidthProperty().addListener(listener);
    fxImgVideo.fitHeightProperty().addListener(listener);
  }
  private boolean isFlipH() { 
    try {
      JobPartRotate jprc = getJpRc();
      return jprc.isFlipH() && jprc.isEnabled();
    } catch (Exception ex) {
      return false;
    }
  }
  private boolean isFlipV() { 
    try {
      JobPartRotate jprc = getJpRc();
      return jprc.isFlipV() && jprc.isEnabled();
    } catch (Exception ex) {
      return false;
    }
  }
  private boolean isRotate180() { 
    try {
      JobPartRotate jprc = getJpRc();
      // A 180-degree flag only counts when the angle is not zero.
      return jprc.is180() && jprc.isEnabled() && !MathTools.equals(jprc.getAngle(), 0.0);
    } catch (Exception ex) {
      return false;
    }
  }
  private boolean isRotate90() { 
    try {
      JobPartRotate jprc = getJpRc();
      return jprc.is90() && jprc.isEnabled();
    } catch (Exception ex) {
      return false;
    }
  }
  @Override
  public void updateFilters() {
    super.updateFilters();
    // mirror and rotate the mask layer like the video
    if (isFlipV()) { fxImgMask.setScaleY(-1); } else { fxImgMask.setScaleY(1); }
    if (isFlipH()) { fxImgMask.setScaleX(-1); } else { fxImgMask.setScaleX(1); }
    // The 90-degree case is checked first and uses the job's angle; the 180-degree case always
    // uses a fixed 180.
    if (isRotate90()) {
      JobPartRotate jprc = getJpRc();
      fxImgMask.setRotate(jprc.getAngle());
    } else if (isRotate180()) {
      fxImgMask.setRotate(180);
    } else {
      fxImgMask.setRotate(0);
    }
    // The mask size is recomputed because a change between 90-degree and other rotation swaps its
    // width and height.
    this.handleImgVideoResized();
  }
}
