/*
 * Controller for the main video player view: it drives the play/pause and mute icons, the slider
 * with its timestamp popover, the cached-range coloring of the slider track, the out-of-sync
 * warning, the stored zoom level and the preview width. Playback work is passed to the player
 * controller vpc inherited from VideoPlayerBase, while UI changes from that side are posted to the
 * UI thread. setJob wires a new job into vpc and builds the zoom and thumbnail timeline helpers
 * for it. When playback starts or stops, the attached VideoEditor is told to pause or restart
 * thumbnail extraction.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.skin.SliderSkin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipText;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;

public class VideoPlayerV extends VideoPlayerBase {
  /**
   * Picked once when the class loads: screens of HD resolution or smaller get the "-lores" icon
   * files.
   */
  private static String LORESFILENAMEADDON = ((JavaFxApplication)ContextFactory.getRoot().getApp()).isScreenResHdOrSmaller() ? "-lores" : "";
  public static Image IMG_PLAY = new Image(AppFace.get().getImageResource("icon2-play"+LORESFILENAMEADDON+".png").toExternalForm());
  public static Image IMG_PAUSE = new Image(AppFace.get().getImageResource("icon2-pause"+LORESFILENAMEADDON+".png").toExternalForm());
  public static Image IMG_SOUND_ON = new Image(AppFace.get().getImageResource("icon2-sound"+LORESFILENAMEADDON+".png").toExternalForm());
  public static Image IMG_SOUND_OFF = new Image(AppFace.get().getImageResource("icon2-nosound"+LORESFILENAMEADDON+".png").toExternalForm());
  private final static int DEFAULT_PREVIEW_WIDTH = 480;
  /**
   * loadZoom keeps this at 0, 2 or 3; setZoom stores any value it is given.
   */
  private int zoom = 0;
  @FXML public HBox fxPaneTimeline;
  @FXML public Label fxLblTimestamp;
  @FXML public Label fxLblOutOfSync;
  @FXML public Label fxLblPopOver;
  @FXML public Button fxBtnPlayPause;
  @FXML public Button fxBtnMute;
  @FXML public Button fxBtnTools;
  @FXML public Button fxBtnCrop;
  private VideoEditor videoEditor = null;
  private boolean sound = true;
  boolean startAudioOnFirstFrame = false;
  private PopOverTooltipText popTooltip = null;
  @FXML public javafx.scene.layout.HBox fxHboxImg;
  /**
   * Last image set on each button, so setButtonImage skips redundant updates.
   */
  HashMap<Button, Image> currentButtonImages = new HashMap<Button, Image>();
  private boolean isPlayingInRealTimeBuffer = true;
  /**
   * Time of the last change to the out-of-sync label, used for the 500 ms throttle below.
   */
  private long lastIsPlayingInRealTimeAction = 0;
  /**
   * lastIsPlayingSoundSet makes sure the first setIsPlayingSound call always updates the icon,
   * even if it matches the default of lastIsPlayingSound.
   */
  private boolean lastIsPlayingSoundSet = false;
  private boolean lastIsPlayingSound = false;
  private boolean isShowNonRealtimeWarning = true;
  private int previewWidth = DEFAULT_PREVIEW_WIDTH;
  public VideoPlayerV(IContext ctx) {
    super(ctx);
    loadZoom();
  }
  @Override
  public boolean allowBuffering() { return true; }
  @FXML public void fxHandleBtnCrop() { setIsPlaying(false, true); }
  @FXML public void fxHandleBtnMute() {
    JobPartSpeed jps = job.getJobParts().getSpeed();
    // While filters are previewed with an enabled non-normal speed, the button always forces sound
    // off instead of toggling it.
    if (isPreviewFilters && jps.isEnabled() && jps.getSpeed() != 1) {
      sound = false;
    } else {
      sound = !sound;
    }
    vpc.setSound(sound);
  }
  @FXML public void fxHandleBtnTools() {
    // Loads the tools popover, gives its controller this player and anchors the popover at the
    // tools button.
    FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PopOverPlayerTools"));
    PopOverPlayerTools ctrl = (PopOverPlayerTools) fxrc.controller;
    ctrl.setPlayer(this);
    PopOverCreator poc = PopOverCreator.getInstance(getContext());
    poc.createPopOver(fxBtnTools, (Node)fxrc.root, ctrl, null, null);
  }
  @FXML public void fxHandleKeyPressed(KeyEvent ke) {
  }
  @FXML public void fxHandleSliderMouseDragged() {
    double value = fxSlider.getValue();
    // Maps the slider value to a frame index, e.g. value 0.5 with max 1 and 300 frames gives 150.
    // While dragging, only the timestamp label changes; no seek is done here.
    int sfi = (int) Math.round(value * vpc.getJobFramesCount() / fxSlider.getMax());
    updateLabel(sfi);
  }
  @Override
  public int getNrFrameToFetchBeforeCurrent() { return 5; }
  @Override
  public int getPrefVideoWidth() { return previewWidth; }
  @Override
  public String getTooltipText(int frameNumber) {
    String time = new JobTools(getContext()).getTimeString(frameNumber, getJob(), true);
    return time + " (#" + frameNumber + ")";
  }
  @Override
  public VideoEditor getVideoEditor() { return videoEditor; }
  public int getZoom() {
    return zoom;
  }
  public ImageView[] getZoomableImageViews() { return new ImageView[] {fxImgVideo}; }
  @Override
  public void handleFrameCacheChange(final int min, final int max) {
    FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
      @Override
      public void run() {
        handleFrameCacheChangeDo(min, max);
      } });
  }
  private void handleFrameCacheChangeDo(int min, int max) {
    // The track node only exists once the slider skin is built; without it the call returns and
    // the style stays unchanged.
    StackPane track = (StackPane)FxTools.getInstance(getContext()).getSubNodeWithStyleClass(fxSlider, "track");
    if (null == track) { return; }
    try {
      double framesCount = job.getFramesCount();
      // Gradient stop positions as percentages, e.g. min 30, max 59 and 300 frames give 10% and
      // 20%. Doubled stops at the same percentage make hard edges, so only the cached range is
      // green.
      double spct = (100.0 * min / framesCount);
      double epct = 100.0 * (max + 1) / framesCount;
      String colCache = "-contrast-green";
      String colNot = "-linecolor-light";
      String css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+colNot+" 0%, "+colNot+" "+spct+"%, "+colCache+" "+spct+"%, "+colCache+" "+epct+"%, "+colNot+" "+epct+"%, "+colNot+"  100%); ";
      track.setStyle(css);
    } catch (Exception ex) {
      // On any exception the inline style is cleared and the track falls back to its default look.
      track.setStyle("");
    }
  }
  @Override
  public void handlePlayerResized() {
    javafx.application.Platform.runLater(new Runnable() {
      @Override public void run() {
        videoEditor.handlePlayerResized();
      } });
  }
  @Override
  public void handlePlayingInRealtime(final boolean isPlayingInRealtime) {
    // on - off blinking prevented by lastIsPlayingInRealTimeAction
    FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
      @Override public void run() {
        try {
        boolean isRt = isPlayingInRealtime;
        // With no controller, the player counts as realtime, so the warning stays hidden.
        if (vpc == null) { isRt = true; }
        isPlayingInRealTimeBuffer = isRt;
        // The buffer always takes the newest value, but the label changes at most once per 500 ms.
        // A state that flips inside that window only shows up on the next call after it.
        if (System.currentTimeMillis() - lastIsPlayingInRealTimeAction > 500) {
          lastIsPlayingInRealTimeAction = System.currentTimeMillis();
          if (null != fxLblOutOfSync) { fxLblOutOfSync.setVisible(!isPlayingInRealTimeBuffer && isShowNonRealtimeWarning);}
        }
        } catch (Exception e) {
          // ignored
        }
      } });
  }
  /**
   * Called from updateFilters after the controller has been asked for the next frame.
   */
  private void handleSoundWithPlaySpeedAdjustment() {
    if (job == null) { return; }
    JobPartSpeed jps = job.getJobParts().getSpeed();
    // Any enabled speed other than normal (1) turns sound off. Nothing here turns it back on.
    if (jps.isEnabled() && jps.getSpeed() != 1 && vpc != null) {
      if (sound) {
        sound = false;
        vpc.setSound(sound);
      }
    }
  }
  @Override
  protected void hideEditorLoaderImage() { videoEditor.hideLoaderImage(); }
  @Override
  public void hideLoadingImage() {
    Platform.runLater(new Runnable() {
      @Override public void run() {
        videoEditor.hideLoaderImage();
      }
    });
  }
  @FXML
  @Override
  public void initialize(){
    setIsLoading(false);
    setButtonImage(fxBtnPlayPause, IMG_PLAY);
    // When the slider gains focus, focus moves on to the video image, so the slider does not keep
    // keyboard focus.
    fxSlider.focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          fxImgVideo.requestFocus();
        }
      }
    });
    popTooltip = new PopOverTooltipText(getContext(), fxLblTimestamp, PopOver.ArrowLocation.RIGHT_CENTER);
    fxSlider.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        try {
        SliderSkin sliderSkin = (SliderSkin) fxSlider.getSkin();
        // The slider thumb is taken as the second child of the skin. The popover presses it when
        // it closes, and any failure here is printed rather than thrown.
        StackPane thumb = (StackPane) sliderSkin.getChildren().get( 1 );
        popTooltip.setNodeToPressWhenClosing(thumb);
        popTooltip.handleMouseEntered();
        } catch (Exception ex) { ex.printStackTrace(); }
      } });
    fxSlider.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        popTooltip.handleMouseExited();
      } });
    // The base initialization runs after the slider handlers are installed and before the image
    // views are bound.
    super.initialize();
    for (ImageView iv : getZoomableImageViews()) {
      // The bindings make the zoomable image views follow the size of the image box.
      iv.fitWidthProperty().bind(fxHboxImg.widthProperty());
      iv.fitHeightProperty().bind(fxHboxImg.heightProperty());
    }
  }
  @Override
  public boolean isAudioPlay() { return true; }
  private void loadZoom() {
    zoom = AppOptionsStore.getInstance(getContext()).getOptionAsInt(AppOptionsStore.OPT_VIDEO_ZOOM);
    // Stored values other than 0, 2 and 3 fall back to 0.
    if (zoom != 0 && zoom != 2 && zoom != 3) { zoom = 0; }
  }
  public void saveFrame() {
    try {
      // Playback stops while the save dialog is open, and the finally block resumes it even after
      // a cancel or an exception.
      stop();
      FileChooser fc = new FrameSaverFileChooser().createFileChooser(getContext());
      File saveTo = fc.showSaveDialog(((JavaFxApplication)getContext().getApp()).getMainStage());
      if (saveTo != null) {
        // The controller's show index is one past the frame on screen.
        new VideoPlayerFrameSaver().saveFrame(job, Math.max(0, getShowingFrameIndex() - 1), isPreviewFilters, saveTo);
        FileChooserManager.saveOpenedDir(getContext(), saveTo, 63);
      }
    } catch (Exception e) {
      // Any exception from the dialog or the save is swallowed; the finally block still resumes
      // playback.
      return;
    } finally {
      resume();
    }
  }
  @Override
  public void seekAudio() { vpc.seekAudio(); }
  protected void setButtonImage(Button btn, Image img) {
    // Compares by reference, so only a different Image instance triggers a new set.
    if (currentButtonImages.get(btn) != img) {
      FxTools.getInstance(getContext()).setButtonImage(btn, img);
      currentButtonImages.put(btn, img);
    }
  }
  @Override
  public void setImage(PlayerShowingImageSet tm) {
    super.setImage(tm);
    if (videoEditor != null) {
      // After each frame is shown, the editor's export state is refreshed.
      videoEditor.updateExportOor();
    }
  }
  @Override
  public void setIsPlaying(final boolean play, final boolean mayExtractThumbnails) {
    if (videoEditor != null) {
      // Starting playback stops thumbnail extraction. Stopping restarts it only when
      // mayExtractThumbnails is true, as with the crop button.
      if (play) {
        videoEditor.stopExtractVideoThumbnails();
      } else if (mayExtractThumbnails) {
        videoEditor.startExtractVideoThumbnails();
      }
    }
    Platform.runLater(new Runnable() {
      @Override public void run() {
        // isPlaying is set inside runLater, so right after this method returns it may still hold
        // the old value.
        isPlaying = play;
        if (isPlaying) {
          setButtonImage(fxBtnPlayPause, IMG_PAUSE);
        } else {
          setButtonImage(fxBtnPlayPause, IMG_PLAY);
          if (null != fxLblOutOfSync) { fxLblOutOfSync.setVisible(false);}
        }
      } });
  }
  @Override
  public void setIsPlayingSound(final boolean sound) {
    // Skips repeated calls with the same value once a value has been applied.
    if (sound == lastIsPlayingSound && true == lastIsPlayingSoundSet) { return; }
    lastIsPlayingSound = sound;
    lastIsPlayingSoundSet = true;
    Platform.runLater(new Runnable() {
      @Override public void run() {
        if (sound) {setButtonImage(fxBtnMute, IMG_SOUND_ON); }
        else { setButtonImage(fxBtnMute, IMG_SOUND_OFF); }
      } });
  }
  @Override
  public void setJob(Job j) {
    super.setJob(j);
    // The controller is stopped before it is pointed at this view for the new job.
    vpc.stop();
    vpc.setUi(this);
    aspectRatio = (float)(job.getOriginalSize().width / job.getOriginalSize().height);
    // The slider runs from 0 to 1; the drag handler scales by getMax to get frame indexes.
    fxSlider.setMax(1);
    fxSlider.setValue(0);
    setPreviewWidthFromJob(j);
    new VideoPlayerZoom(getContext()).setZoom(this);
    // The timeline creator is not stored; it works only through the listeners it registers in its
    // constructor.
    new VideoPlayerTimelineCreator(getContext(), this, fxRootPane, fxPaneTimeline, getJob());
  }
  public void setPreviewWidth(int pW) {
    if (previewWidth != pW) {
      try {
        // Limits the width to the video width, e.g. 480 requested for a 320-wide video gives 320.
        // If the editor or its job is missing, the exception is ignored and the requested width is
        // kept.
        pW = (int)Math.min(pW, videoEditor.getJob().getOriginalSize().width);
      } catch (Exception ex) { } // may be null
      previewWidth = pW;
      // The controller reads the new width back from this view, so the field has to be set first.
      vpc.setPreviewWidth(this);
      if (vpc.getUi() == this) {
      }
    }
  }
  private void setPreviewWidthFromJob(Job j) {
    try {
      // Only ever lowers the preview width to fit a narrower video; it never raises it.
      if (previewWidth > j.getOriginalSize().width) {
        setPreviewWidth((int)j.getOriginalSize().width);
      }
    } catch (Exception ex) { } // original size may be null
  }
  public void setShowNonRealtimeWarning(boolean isShowNonRealtimeWarning) {
    this.isShowNonRealtimeWarning = isShowNonRealtimeWarning;
  }
  public void setVideoEditor(VideoEditor videoEditor) {
    this.videoEditor = videoEditor;
  }
  @Override protected void setVolumeLater() {
    // do nothing
  }
  public void setZoom(int zoom) {
    if (zoom != this.zoom) {
      this.zoom = zoom;
      // Saved to the options store only when the value actually changes.
      AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_VIDEO_ZOOM, this.zoom);
    }
  }
  @Override protected boolean switchIsPlaying() { return !isPlaying; }
  @Override
  public void updateFilters() {
    vpc.setUi(this);
    // Redraws through the controller, passing whether playback is paused, then adjusts sound for
    // the speed setting before the base class updates its filters.
    vpc.showNextFrame(this, !isPlaying);
    handleSoundWithPlaySpeedAdjustment();
    super.updateFilters();
  }
  public void updateLabel(int showIdx) {
    // Frame index to milliseconds, e.g. frame 90 at 30 fps gives 3000 ms.
    int ms = (int)(showIdx / getFps(false)  * 1000.0);
    String time = new StringTools(getContext()).getMsToTimeString(ms);
    fxLblTimestamp.setText(time);
  }
  @Override
  protected void updateTooltipAndLabel() {
    // The controller's show index is one past the displayed frame; clamping keeps index 0 from
    // becoming -1.
    int showIdx = Math.max(0, vpc.getShowFrameIndex() - 1);
    String tt = getTooltipText(showIdx);
    popTooltip.setText(tt);
    updateLabel(showIdx);
  }
}
