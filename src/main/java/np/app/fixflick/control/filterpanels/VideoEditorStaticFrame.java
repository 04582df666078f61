/*
 * Shows the single video frame whose image the job's masked overlay uses, and lets the user change
 * it. setEditor must be called first: it reads the stored frame index from the job's
 * JobPartMaskedOverlay and displays the overlay image. The "use current" handler takes the
 * player's showing frame, stores its index in the overlay part, reloads the overlay and asks the
 * editor to refresh its filter cache. A primary-button press on the image seeks the player back to
 * the stored frame.
 */
package np.app.fixflick.control.filterpanels;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.VideoPlayerV;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.tools.FxCvTools;

public class VideoEditorStaticFrame extends ContextOwner {

  private IEditor vidEditor;

  @FXML
  public Label fxLblFrameNr;

  @FXML
  public HBox fxHboxRoot;

  @FXML
  public ImageView fxIvFrame;

  private int frameIndex = -1; // -1: no frame set

  public VideoEditorStaticFrame(IContext ctx) {
    super(ctx);
  }

  @FXML
  public void fxHandleBtnUseCur() {
    setFromPlayer();
  }

  @FXML
  public void initialize() {
    fxIvFrame.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        // Only primary-button presses seek; the event is consumed so nothing further handles that
        // press.
        if (event.isPrimaryButtonDown()) {
          event.consume();
          setPlayerToStaticFrame();
        }
      }
    });
  }

  public void setEditor(IEditor edt) {
    this.vidEditor = edt;
    JobPartMaskedOverlay jmo = edt.getJob().getJobParts().getMaskedOverlay();
    frameIndex = jmo.getOverlayFromVideoFrameIndex();
    setLabel(frameIndex);
    setOverlayFromJob(jmo);
  }

  private void setFromPlayer() {
    VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
    // One below the player's showing index, clamped to zero: showing 5 gives 4, and showing 0
    // gives 0 rather than -1.
    frameIndex = Math.max(player.getShowingFrameIndex() - 1, 0);
    fxIvFrame.setImage(player.getShowingImageOriginal());

    Job job = vidEditor.getJob();
    setLabel(frameIndex);

    // The index is stored before loadOverlay so the reload reads the new frame; the editor refresh
    // comes last so it uses the reloaded overlay.
    job.getJobParts().getMaskedOverlay().setOverlayFromVideoFrameIndex(frameIndex);
    job.getJobParts().getMaskedOverlay().loadOverlay();
    vidEditor.updateFilterCacheAndShowCurrentFrameDelayed();
  }

  private void setLabel(final int frameidx) {
    fxLblFrameNr.setText("#" + frameidx);
  }

  private void setOverlayFromJob(final JobPartMaskedOverlay jmo) {
    FxTools.getInstance(jmo.getContext()).runInUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // If the overlay cannot be converted to an image, the view is emptied instead of keeping
          // the previous frame.
          fxIvFrame.setImage(FxCvTools.getInstance(jmo.getContext())
              .getImage(jmo.getOverlay()));
        } catch (Exception ex) {
          fxIvFrame.setImage(null);
        }
      }
    });
  }

  private void setPlayerToStaticFrame() {
    try {
      // A negative index means no frame is set, so no seek happens; any exception raised while
      // seeking is ignored.
      if (frameIndex >= 0) {
        VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
        player.goToFrame(frameIndex, true);
      }
    } catch (Exception ex) {
    }
  }
}
