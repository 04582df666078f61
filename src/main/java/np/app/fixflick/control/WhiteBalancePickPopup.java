/*
 * Popover controller that shows a magnified copy of a sampled image, with its average RGB as
 * percentages. On confirm it sets a JobPartColor's temperature and tint from that sample. Image
 * data arrives through an observer that setImageDataProvider registers and unsetImageDataProvider
 * removes. The observer's setImage goes to handleImageData and its confirm goes to
 * handleWbConfirmed. lastMat, set in showRgbVals, carries the latest sample to the confirm step.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.opencv.wb.WhiteBalanceCalculator;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class WhiteBalancePickPopup extends ContextOwner implements IPopOverCloseable
{
   @FXML
   public HBox fxContainer;
   @FXML
   public Button fxBtnClose;
   @FXML
   public Label fxLblRgb;
   @FXML
   public ImageView fxImage;
   
   Job job = null;
   
   private final IImageDataProvider.ImageObserver obs = 
   new IImageDataProvider.ImageObserver()
   {
      @Override
      public void confirm()
      {
         handleWbConfirmed();
      }
      
      @Override
      public void setImage(Image i, int xCoord, int yCoord)
      {
            // The x and y coordinates are not used; only the image is processed.
            handleImageData(i);
      }
   };
   IImageDataProvider idp = null;
   JobPartColor jpColor = null;
   private Mat lastMat = null;
   
   public WhiteBalancePickPopup(IContext ctx)
   {
      super(ctx);
   }

   @Override
   public void closePopOver() {}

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
   
 
   
   protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());
   
   private void handleImageData(Image i)
   {
      try
      {
         showRgbVals(i);
         try
         {
            Mat iup = fxcvt.getMat(i);
            // Nearest-neighbour scaling by 30 turns each sample pixel into a 30x30 block; for
            // example, a 5x5 sample becomes 150x150.
            Imgproc.resize(
               iup, 
               iup, 
               new Size(30*iup.width(), 30*iup.height()), 
               0, 
               0, 
               Imgproc.INTER_NEAREST);
            fxImage.setImage(fxcvt.getImage(iup));
         }
         catch(Exception ex)
         {
            // If conversion or resizing fails, the raw sample is shown unscaled.
            fxImage.setImage(i);
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   private void handleWbConfirmed()
   {
      // Temperature and tint are changed only after setJobPart has been called and at least one
      // image has arrived. Otherwise confirming just closes the popover.
      if(jpColor != null && lastMat != null)
      {
         try
         {
            // Element 0 of the result is applied as the temperature and element 1 as the tint.
            int[] wb = new WhiteBalanceCalculator(getContext()).calcAutoWhiteBalance(lastMat);
            jpColor.setTemp(wb[0]);
            jpColor.setTint(wb[1]);
         }
         catch(Exception ex)
         {
            log(ex);
         }
      }
      fxBtnClose.fire();
   }

   @Override
   public boolean isNoArrow()
   {
      return true;
   }

   public void setImageDataProvider(IImageDataProvider idp)
   {
      try
      {
         this.idp = idp;
         idp.addImageDataObserver(obs);
      }
      catch(Exception ex)
      {}
   }

   public void setJobPart(JobPartColor jpc)
   {
      jpColor = jpc;
      
   }
   
   private synchronized void showRgbVals(Image i)
   {
      lastMat = fxcvt.getMat(i);
      Scalar c = Core.mean(lastMat);
      // Channel index 2 is treated as red, following OpenCV's BGR order. A channel mean of 51
      // gives 51 / 255 * 100 = 20.00%.
      double r = c.val[2] / 255.0 * 100.0;
      double g = c.val[1] / 255.0 * 100.0;
      double b = c.val[0] / 255.0 * 100.0;
      fxLblRgb.setText(
         "R: " + new StringTools(getContext()).toString(r, 2) 
         + "%, G: " + new StringTools(getContext()).toString(g, 2) 
         + "%, B: " + new StringTools(getContext()).toString(b, 2)
         + "%");
   }

   public void unsetImageDataProvider()
   {
      try
      {
         // If no provider was ever set, idp is null and the resulting exception is swallowed.
         idp.removeImageDataObserver(obs);
      }
      catch(Exception ex)
      {
      }
   }

}
