/*
 * Builds a row of clickable video thumbnails for the player's timeline and rebuilds it whenever
 * the job's thumbnail store reports a new thumbnail or the observed pane changes width. The
 * thumbnail count comes from the usable width and the video's aspect ratio, and each thumbnail is
 * placed at an even time step across the job's duration. Thumbnails are added in time order until
 * the first one that is not yet extracted, which is shown as a progress indicator instead.
 * Clicking a thumbnail sends the player to the matching frame.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class VideoPlayerTimelineCreator extends org.op.tools.app.ContextOwner {
private final javafx.scene.layout.HBox timelineBox;
private final javafx.scene.layout.AnchorPane observeWidthProperty;
private final org.op.video.job.Job job;
private final  VideoPlayerV player;
private final org.op.video.tools.FxCvTools fxcvt = org.op.video.tools.FxCvTools.getInstance(getContext());
private final org.op.tools.fx.FxTools fxt = org.op.tools.fx.FxTools.getInstance(getContext());
private final org.op.opencv.CvTools cvt = org.op.opencv.CvTools.getInstance(getContext());
/**
 * Number of thumbnails currently in the box. It is compared with the newly computed count so
 * unchanged layouts are not rebuilt, and it stays below the target count while thumbnails are
 * still missing.
 */
int shownImages = 0;
public VideoPlayerTimelineCreator(org.op.tools.app.IContext ctx, VideoPlayerV player,  javafx.scene.layout.AnchorPane observeWidthProperty, javafx.scene.layout.HBox timelineBox, org.op.video.job.Job job) {
  super(ctx);
  this.timelineBox = timelineBox;
  this.observeWidthProperty = observeWidthProperty;
  this.job = job;
  this.player = player;
  init();
}
private void addImage(org.opencv.core.Mat m, long timeMs, int fitH, int fitW) {
  javafx.scene.image.Image img = fxcvt.getImage(m);
  javafx.scene.image.ImageView iv = fxt.getImageView(img, fitW, fitH);
  iv.setCursor(javafx.scene.Cursor.HAND);
  timelineBox.getChildren().add(iv);
  Tooltip.install(iv, new Tooltip(getContext().getTools().stringTools.getMsToTimeStringReadable((int)timeMs, false)));
  iv.setOnMouseClicked(new EventHandler<MouseEvent>() {
    @Override
    public void handle(MouseEvent event) {
      // Converts the thumbnail time to a frame index, e.g. 2500 ms at 30 fps gives (int)(2500 * 30
      // / 1000.0) = 75.
      player.goToFrame((int)(timeMs * job.getFps() / 1000.0), true);
    }
  });
}
private void addProgressIndicator() {
  final javafx.scene.control.ProgressIndicator progress = new javafx.scene.control.ProgressIndicator();
  fxt.setAllHeights(progress, 16);
  timelineBox.getChildren().add(progress);
  Tooltip.install(progress, new Tooltip(  org.op.tools.app.JavaApplication.getLabel("generatepreview")));
}
private void buildThumbs() {
  if (null == timelineBox || null == job) { return; }
  final int tnMaxHeight = (int)timelineBox.getPrefHeight();
  // The thumbnail bounding box is as high as the timeline box and at most twice as wide; only the
  // fitted width is used to work out how many thumbnails fit.
  final int tnMaxWidth = tnMaxHeight * 2;
  int width = (int) (observeWidthProperty.getWidth() - timelineBox.getPadding().getLeft() - timelineBox.getPadding().getRight());
  Size fitSize = cvt.fitIn(job.getOriginalSize().width, job.getOriginalSize().height, tnMaxWidth, tnMaxHeight);
  // Always at least one image, so the division below never divides by zero. Example: 600 px
  // usable, 100 px thumbnails and 20 px spacing give (600 + 20) / 120 = 5 images.
  int nrOfImages = Math.max(1, (int) ((width + timelineBox.getSpacing()) / (fitSize.width + timelineBox.getSpacing())));
  // When the new count equals the number already shown, nothing is rebuilt.
  if (nrOfImages != shownImages) {
    long durationPerImg = job.getDurationMs(false, false) / nrOfImages;
    int available = getAvailableTnImages(durationPerImg, nrOfImages);
    // Rebuilds from scratch only when more consecutive thumbnails are ready than are shown, or
    // when fewer fit than are shown. Example: 3 shown, 8 fit, 5 ready gives a rebuild; 3 shown, 8
    // fit, 3 ready leaves the row unchanged.
    if (available > shownImages || nrOfImages < shownImages) {
      timelineBox.getChildren().clear();
      shownImages = 0;
      for (int i = 0; i < nrOfImages; i++) {
        long timeIndex = i * durationPerImg;
        Mat m = job.getVideoThumbnails().getTn(timeIndex);
        // A missing thumbnail ends the row with a spinner and stops the loop, so shownImages stays
        // below nrOfImages and a later thumbnail-added call can fill in the rest.
        if (cvt.isEmpty(m)) {
          addProgressIndicator();
          return;
        }
        addImage(m, timeIndex, tnMaxHeight, tnMaxWidth);
        shownImages++;
      }
    }
  }  
}
/**
 * Counts ready thumbnails from the start and stops at the first null, so a gap hides every later
 * thumbnail.
 */
private int getAvailableTnImages(long durationPerImg, int nrOfImages) {
  int available = 0;
  for (int i = 0; i < nrOfImages; i++) {
    long timeIndex = i * durationPerImg;
    if (null == job.getVideoThumbnails().getTn(timeIndex)) { break; }
    available ++;
  }
  return available;
}
private void init() {
  if (job == null || timelineBox == null) { return; }
  // The thumbnail-added callback reaches buildThumbs through Platform.runLater, so the box is only
  // changed on the JavaFX application thread.
  job.getVideoThumbnails().setObsTnAdded(new Delegs.IntObserver() {
    @Override
    public void invoke(int n) {
      javafx.application.Platform.runLater(new Runnable() { 
        @Override
        public void run() {
          buildThumbs();
        }
      });
    }    
  });
  buildThumbs();
  // A width change can change how many thumbnails fit, so it triggers a full recount.
  observeWidthProperty.widthProperty().addListener(new ChangeListener<Number>() {
    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue,
        Number newValue) {
      buildThumbs();
    }
  });
  
}
}
