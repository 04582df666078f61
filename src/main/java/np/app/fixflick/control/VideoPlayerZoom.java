/*
 * Applies the player's zoom mode to its zoomable image views on the JavaFX application thread.
 * Zoom 0 binds each view's fit size to the image HBox so frames follow the layout, and hides both
 * scroll bars. Any other zoom unbinds the views and gives them a fixed fit size: the job's
 * original frame size divided by the app's UI scale, doubled when zoom is 3, with scroll bars
 * shown as needed. Exceptions are logged rather than thrown.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;

import np.app.fixflick.FxApp;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.Size;

public class VideoPlayerZoom extends ContextOwner
{

   public VideoPlayerZoom(IContext ctx)
   {
      super(ctx);
   }

   public void setZoom(final VideoPlayerV player) 
   {
      // The work is posted with runLater, so it runs on the FX thread whichever thread calls
      // setZoom.
      Platform.runLater(new Runnable(){
         @Override
         public void run()
         {
            try
            {
               double paneW = player.fxScrollPane.widthProperty().get();
               double paneH = player.fxScrollPane.heightProperty().get();
               double w = paneW, h = paneH;
               if(player.getZoom() == 0)
               {
                  for(ImageView iv : player.getZoomableImageViews())
                  {
                     // While bound, the fit size follows every resize of fxHboxImg, which fits the
                     // whole frame into the visible area.
                     iv.fitWidthProperty().bind(player.fxHboxImg.widthProperty());
                     iv.fitHeightProperty().bind(player.fxHboxImg.heightProperty());
                  }
                  player.fxScrollPane.vbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.NEVER);
                  player.fxScrollPane.hbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.NEVER);
               }
               else 
               {
                  Size origs = player.getJob().getOriginalSize();
                  double mult = 1.0;
                  if(player.getZoom() == 3)
                     mult = 2.0;
                  double uiscale = ((FxApp)getContext().getApp()).getUiScale();
                  // Example: a 1920x1080 original at UI scale 1.5 gives a 1280x720 fit size, or
                  // 2560x1440 when zoom is 3.
                  w = mult * origs.width / uiscale;
                  h = mult * origs.height / uiscale;
                  player.fxScrollPane.vbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                  player.fxScrollPane.hbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.AS_NEEDED);

                  for(ImageView iv : player.getZoomableImageViews())
                  {
                     // Unbinding must come first, because JavaFX throws when a bound property is
                     // set.
                     iv.fitWidthProperty().unbind();
                     iv.fitHeightProperty().unbind();
                     iv.setFitHeight(h);
                     iv.setFitWidth(w);
                  }
               }
            }
            catch(Exception ex)
            {
               log(ex);
            }
         }
      });
   }

}
