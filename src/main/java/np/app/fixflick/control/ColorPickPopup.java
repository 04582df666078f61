/*
 * Fills a JavaFX color picker from the pixel an image provider reports, and hands the chosen color
 * with that pixel's coordinates to a callback. setImageDataProvider registers one inner observer.
 * Its setImage hook turns the image into an OpenCV Mat, reads the first pixel and stores the
 * coordinates. Its confirm hook invokes the callback and then fires the close button.
 * unsetImageDataProvider removes that same observer instance from the provider stored by
 * setImageDataProvider.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class ColorPickPopup extends ContextOwner implements IPopOverCloseable
{
  @FXML
  public ColorPicker fxColorPick;
  @FXML
  public Button      fxBtnClose;

  /**
   * Optional; while it is null, confirming only closes the popup.
   */
  private IColorPickerPopupCallback callback = null;

  /**
   * Kept as a single instance so that the identical object can be removed again in
   * unsetImageDataProvider.
   */
  private final IImageDataProvider.ImageObserver obs = new IImageDataProvider.ImageObserver()
  {

    @Override
    public void confirm()
    {
      handlePickConfirmed();
    }

    @Override
    public void setImage(final Image img, final int xCoord, final int yCoord)
    {
      handleImageData(img, xCoord, yCoord);
    }
  };
  IImageDataProvider      idp      = null;
  private Mat             lastMat  = null;
  private int             xCoord   = 0;
  private int             yCoord   = 0;

  public ColorPickPopup(final IContext ctx)
  {
    super(ctx);
  }

  @Override
  public void closePopOver()
  {
  }

  @Override
  public PopOver.ArrowLocation getArrowLocation()
  {
    return PopOver.ArrowLocation.BOTTOM_CENTER;
  }

  @Override
  public Button getCancelButton()
  {
    return null;
  }

  @Override
  public Button getCloseButton()
  {
    return fxBtnClose;
  }

  private void handleImageData(final Image img, final int xCoord, final int yCoord)
  {
    try
    {
      // showColor runs before the coordinates are stored, so if the conversion throws, xCoord and
      // yCoord keep the values from the previous image.
      showColor(img);
      this.xCoord = xCoord;
      this.yCoord = yCoord;
    }
    catch (final Exception ex)
    {
      log(ex);
    }
  }

  private void handlePickConfirmed()
  {
    if (callback != null)
    {
      callback.handleColorPicked(fxColorPick.getValue(), xCoord, yCoord);
    }
    // Closing goes through the button's own action handling rather than hiding the popover
    // directly here.
    fxBtnClose.fire();
  }

  @Override
  public boolean isNoArrow()
  {
    return true;
  }

  public void setCallback(final IColorPickerPopupCallback cb)
  {
    callback = cb;
  }

  public void setImageDataProvider(final IImageDataProvider idp)
  {
    try
    {
      this.idp = idp;
      // Any failure here is swallowed, including a null provider, which leaves idp null and no
      // observer registered.
      idp.addImageDataObserver(obs);
    }
    catch (final Exception e)
    {
    }
  }

  private synchronized void showColor(final Image img)
  {
    lastMat = FxCvTools.getInstance(getContext()).getMat(img);
    // Only the pixel at row 0, column 0 is read; OpenCV returns channels as blue, green, red and
    // optionally alpha, hence the reversed indices below.
    final double[] bgr = lastMat.get(0, 0);
    Color c = Color.rgb((int) bgr[2], (int) bgr[1], (int) bgr[0]);
    if (bgr.length == 4)
    {
      // With four channels, alpha is scaled from 0..255 to the 0..1 opacity that Color.rgb takes,
      // e.g. 128 gives about 0.50.
      c = Color.rgb((int) bgr[2], (int) bgr[1], (int) bgr[0], bgr[3] / 255);
    }
    fxColorPick.setValue(c);
  }

  public void unsetImageDataProvider()
  {
    try
    {
      idp.removeImageDataObserver(obs);
    }
    catch (final Exception e)
    {
    }
  }

}
