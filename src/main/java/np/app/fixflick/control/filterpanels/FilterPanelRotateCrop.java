/*
 * Connects the rotate/crop job part to the panel's FXML controls and gives ImageRotateCrop access
 * to those controls through the ICropControllable getters, so that control can run the interactive
 * preview. setModel calls initRotCrop, which sizes the preview area, initializes the control and
 * shows the job thumbnail, then writes the original size into its hyperlink. updateUiFromJob
 * copies the flip, aspect and size values into the controls and raises updatingUiFromJob while it
 * does so. updateJobFromUi writes them back and refreshes the crop frame and the recommended-size
 * link. When a cut section is active, the panel works on its jobParts field rather than on the
 * job's own rotate part.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.CropPresetControl;
import np.app.fixflick.control.ImageRotateCrop;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class FilterPanelRotateCrop extends FilterPanelBase implements ICropControllable {

  @FXML
  public CheckBox fxChkLockAspectRatio, fxRotChkFlipV, fxRotChkFlipH;

  @FXML
  public TextField fxTxtAspectW, fxTxtAspectH;

  @FXML
  public ChoiceBox<String> fxCbAspect;

  @FXML
  public StackPane fxSpRotCrop;

  @FXML
  public HBox fxHbRotCropImg, fxHboxSldRotAngle, fxHboxRotCropLinesOverlay, fxHbRecSizeRot, fxHboxRotCropGpInner, fxHboxRotCropPaneCover;

  @FXML
  public Hyperlink fxHypRecSizeRot, fxHypOrigSizeRot;

  @FXML
  public Button fxBtnRotCropDrag, fxBtnCropT, fxBtnCropTR, fxBtnCropR, fxBtnCropBR, fxBtnCropB, fxBtnCropBL, fxBtnCropL, fxBtnCropTL, fxBtnUpdateToCurrentFrame, fxBtnCrop,
      fxBtnCropPresets;

  @FXML
  public Label fxLblRotCropActualSize;

  @FXML
  public Pane fxRotCropPaneCover;

  @FXML
  public ImageView fxRotCropImg, fxRotCropPresetInfo;

  @FXML
  public GridPane fxRotCropGpInner, fxRotCropGpOuter;

  /**
   * Created during field initialization, which runs after super(ctx), so getContext() is already
   * available; the control gets this panel and reaches every control through the getters below.
   */
  protected final ImageRotateCrop rotCropControl = new ImageRotateCrop(getContext(), this);

  public FilterPanelRotateCrop(IContext ctx) {
    super(ctx);
  }

  /**
   * <b>Overwrite</b><br>
   * {@inheritDoc}
   */
  @Override
  protected void enableSubControls() {
    // The aspect width, height and preset choice can only be edited while the ratio is locked;
    // fxCbAspect is checked for null, unlike the text fields, so a layout without the choice box
    // still works.
    boolean isAspectLocked = fxChkLockAspectRatio.isSelected();
    fxTxtAspectH.setDisable(!isAspectLocked);
    fxTxtAspectW.setDisable(!isAspectLocked);
    if (null != fxCbAspect) {
      fxCbAspect.setDisable(!isAspectLocked);
    }
  }

  /**
   * Shows the rotate/crop panel in a dialog.
   */
  @FXML
  public void fxHandleBtnCropInDialog() {
    // Passes this panel together with the name of the dialog panel to show.
    FilterPanelDialogContainer.show(this, "FilterPanelRotateCropInDialog");
  }

  /**
   * Shows the crop presets menu below the presets button.
   * 
   * @see CropPresetControl
   */
  @FXML
  public void fxHandleBtnCropPresets() {
    if (null != fxBtnCropPresets) {
      // A new preset control is built on each click, and the menu receives this panel so that a
      // chosen preset can act on this panel's crop.
      CropPresetControl cpc = new CropPresetControl(getContext());
      ContextMenu cm = cpc.getContextMenu(this);
      cm.show(fxBtnCropPresets, Side.BOTTOM, 0, 0);
    }
  }

  /**
   * @see rotCropControl {@link ImageRotateCrop}
   */
  @FXML
  public void fxHandleBtnNoCrop() {
    // Delegates to the rotate/crop control, which owns the crop state.
    rotCropControl.fxHandleBtnNoCrop();
  }

  /**
   * @see rotCropControl {@link ImageRotateCrop}
   */
  @FXML
  public void fxHandleBtnRot0() {
    // The rotation buttons only move the angle slider; the rotate/crop control reacts to the
    // slider value.
    rotCropControl.sldtxtRotAngle.fxSlider.setValue(0);
  }

  /**
   * @see rotCropControl {@link ImageRotateCrop}
   */
  @FXML
  public void fxHandleBtnRot180() {
    rotCropControl.sldtxtRotAngle.fxSlider.setValue(180);
  }

  /**
   * @see rotCropControl {@link ImageRotateCrop}
   */
  @FXML
  public void fxHandleBtnRot270() {
    // A 270 degree turn is set as -90 on the slider, which gives the same orientation.
    rotCropControl.sldtxtRotAngle.fxSlider.setValue(-90);
  }

  /**
   * @see rotCropControl {@link ImageRotateCrop}
   */
  @FXML
  public void fxHandleBtnRot90() {
    rotCropControl.sldtxtRotAngle.fxSlider.setValue(90);
  }

  /**
   * Refreshes the preview with the current player frame.
   */
  @FXML
  public void fxHandleBtnUpdateRotCrop() {
    updatePreviewWithCurrentFrame();
  }

  /**
   * Sets the output size to the original size.
   */
  @FXML
  public void fxHandleHypOrigSize() {
    try {
      Job j = jobModel;
      // Resets the output size to the job's unrotated, uncropped source size.
      j.getOutputSettings().setOutSize(j.getOriginalSize());
    } catch (Exception e) {
    }
  }

  /**
   * Sets the output size to the adjusted rotate/crop size.
   */
  @FXML
  public void fxHandleHypRecSizeRot() {
    try {
      // Uses the size adjusted for the current rotation and crop; for a cut section this is the
      // cut section's part.
      Size rs = getJobPart().getAdjustedSize();
      jobModel.getOutputSettings().setOutSize(rs);
    } catch (Exception e) {
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropB() {
    return fxBtnCropB;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropBL() {
    return fxBtnCropBL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropBR() {
    return fxBtnCropBR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropL() {
    return fxBtnCropL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropR() {
    return fxBtnCropR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropT() {
    return fxBtnCropT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropTL() {
    return fxBtnCropTL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnCropTR() {
    return fxBtnCropTR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Button getBtnRotCropDrag() {
    return fxBtnRotCropDrag;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ChoiceBox<String> getCbAspect() {
    return fxCbAspect;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CheckBox getChkLockAspectRatio() {
    return fxChkLockAspectRatio;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
    // Reads the enabled flag from the job's own parts (jm.getJobParts()), not from the jobParts
    // field that getJobPart uses.
    return jm.getJobParts().getRotateCrop().enabledProperty();
  }

  /**
   * <b>Overwrite</b><br>
   * {@inheritDoc}
   */
  @Override
  protected Control[] getFilterControls() {
    // The crop handle buttons and the angle slider are not listed; only the flip and aspect
    // controls are returned here.
    return new Control[]{
        fxRotChkFlipH, fxRotChkFlipV,
        fxChkLockAspectRatio, fxTxtAspectH, fxTxtAspectW};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Pane getHboxSldRotAngle() {
    return fxHboxSldRotAngle;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobPartRotate getIccJobPart() {
    return getJobPart();
  }

  /**
   * Current player frame used for the preview; subclasses may override.
   */
  protected Image2Process getImageForPreview() {
    return getEditor().getPlayer().getCurrentImage(400);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobPartRotate getJobPart() {
    // jobParts is set through super.setModel and may be the job's parts or those of a cut section.
    return jobParts.getRotateCrop();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Labeled getLblRotCropActualSize() {
    return fxLblRotCropActualSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CheckBox getRotChkFlipH() {
    return fxRotChkFlipH;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CheckBox getRotChkFlipV() {
    return fxRotChkFlipV;
  }

  public ImageRotateCrop getRotCropControl() {
    return rotCropControl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GridPane getRotCropGpInner() {
    return fxRotCropGpInner;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GridPane getRotCropGpOuter() {
    return fxRotCropGpOuter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImageView getRotCropImg() {
    return fxRotCropImg;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Pane getRotCropPaneCover() {
    return fxRotCropPaneCover;
  }

  /**
   * <b>Overwrite</b>.
   * 
   * {@inheritDoc}
   */
  @Override
  protected String getTpUiBindId() {
    return "FiltersPanel.fxTpRotCrop";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TextField getTxtAspectH() {
    return fxTxtAspectH;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TextField getTxtAspectW() {
    return fxTxtAspectW;
  }

  /**
   * <b>Overwrite</b><br>
   * {@inheritDoc}
   */
  @Override
  protected void initControls() {
  }

  /**
   * Sizes the UI and shows the job thumbnail in the preview.
   */
  private void initRotCrop() {
    try {
      // UI sizes are set before initialize so the control starts from the fitted dimensions; the
      // preview then receives a cloned thumbnail Mat, so the job's thumbnail stays untouched by
      // preview processing.
      initRotCropUi();
      rotCropControl.initialize();
      rotCropControl.updatePreview(new Image2Process(0, 0, jobModel.getThumbnail().mat.clone(), jobModel));
      // A still image has a single frame, so the button for taking the current player frame is
      // removed from its parent.
      if (jobModel.getInputFile().isImage())
        FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnUpdateToCurrentFrame);
    } catch (Exception e) {
    }
  }

  /**
   * Fits the preview controls to the original size within the preview bounds.
   */
  private void initRotCropUi() {
    Size s = null;
    int rcFitH = filtPreviewGetter.getFilterPreviewImageFitHeight();
    int rcFitW = filtPreviewGetter.getFilterPreviewImageFitWidth();

    Size originalSize = jobModel.getOriginalSize();
    // Fits the source size into the preview box; if width and height are swapped, the second call
    // passes them reversed, e.g. a 1920x1080 source is fitted as 1080 wide and 1920 high.
    s = cvt.fitIn(originalSize.width, originalSize.height, rcFitW, rcFitH);
    if (isSwitchWidthAndHeight()) {
      s = cvt.fitIn(originalSize.height, originalSize.width, rcFitW, rcFitH);
    }

    // The fit is computed first, but nothing is resized when the image view was not injected.
    if (null == fxRotCropImg)
      return;

    // Casting to int truncates any fractional part of the fitted size.
    int w = (int) s.width;
    int h = (int) s.height;
    fxRotCropImg.setFitWidth(w);
    fxRotCropImg.setFitHeight(h);
    Region[] controls = {
        fxHbRotCropImg, fxHboxRotCropLinesOverlay,
        fxRotCropGpOuter,
        fxRotCropPaneCover,
        fxHboxRotCropGpInner,
        fxSpRotCrop
    };
    // Every overlay layer gets the same minimum and preferred size, so the image, the line
    // overlay, the grids and the cover pane stay stacked exactly over one another.
    for (Region c : controls) {
      c.setMinHeight(h);
      c.setMaxWidth(w);
      c.setMinHeight(h);
      c.setMinWidth(w);
      c.setPrefHeight(h);
      c.setPrefWidth(w);
    }
  }

  /**
   * <b>Overwrite</b><br>
   * {@inheritDoc}
   */
  @Override
  public boolean isAdjustingUiFromModel() {
    return updatingUiFromJob;
  }

  /**
   * Return <code>true</code> if the preview has to swap width and height: for a cut section when the
   * output settings say so, otherwise when an enabled 90 degree rotation applies to an image or a
   * vertical video.
   */
  private boolean isSwitchWidthAndHeight() {
    // For a cut section, the swap follows the output settings and the rotation part is not
    // consulted.
    if (getCutSection() != null) {
      OutputSettings os = jobModel.getOutputSettings();
      return os.isPhotoSwitchWidthAndHeight() || os.isVideoSwitchWidthAndHeight();
    }
    JobPartRotate jprc = getJobPart();
    Job j = jobModel;

    // Only an enabled quarter-turn rotation can swap the dimensions.
    if (!(jprc.isEnabled() && jprc.is90()))
      return false;

    // Images and vertical videos swap; a horizontal video with a 90 degree rotation does not.
    return j.getInputFile().isImage() || j.isVertical();
  }

  /**
   * <b>Overwrite</b><br>
   * {@inheritDoc}
   */
  @Override
  public void setModel(Job jobModel, JobParts jps) {
    super.setModel(jobModel, jps);

    if (jobModel == null || jobModel == null)
      return;

    // The preview is initialized before the size text is set; both need a non-null job.
    initRotCrop();
    Size s = jobModel.getOriginalSize();
    fxHypOrigSizeRot.setText(new StringTools(getContext()).toSizeString(s.width, s.height));
  }

  /**
   * <code>true</code> while the UI is being filled from the job.
   */
  private boolean updatingUiFromJob = false;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateJobFromUi() {
    // Without a cut section, the flips go to the job's own rotate part; otherwise they go to the
    // panel's jobParts.
    if (getCutSection() == null) {
      JobPartRotate jpr = jobModel.getJobParts().getRotateCrop();
      jpr.setFlipV(fxRotChkFlipV.isSelected());
      jpr.setFlipH(fxRotChkFlipH.isSelected());
    } else {
      JobPartRotate jprc = getJobPart();
      jprc.setFlipV(fxRotChkFlipV.isSelected());
      jprc.setFlipH(fxRotChkFlipH.isSelected());
    }

    // The aspect ratio is written first, because the adjusted size shown in the link depends on
    // the crop.
    updateJobFromUiAspectRatio();
    updateRecSizeHyperlink();
  }

  private void updateJobFromUiAspectRatio() {
    JobPartRotate jpr = getJobPart();
    jpr.setAspectRatioLocked(fxChkLockAspectRatio.isSelected());
    int w = new StringTools(getContext()).parseInt(fxTxtAspectW.getText());
    int h = new StringTools(getContext()).parseInt(fxTxtAspectH.getText());
    jpr.setAspect(w, h);
    // Refreshes the crop frame so that it follows the newly stored ratio.
    rotCropControl.updateUiCrop();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updatePreviewWithCurrentFrame() {
    try {
      rotCropControl.updatePreview(getImageForPreview());
    } catch (Exception e) {
      // Errors are logged and the previous preview stays in place.
      log(e);
    }
  }

  private void updateRecSizeHyperlink() {
    try {
      // The recommended-size row is only shown for videos.
      fxHbRecSizeRot.setVisible(!jobModel.getInputFile().isImage());
      if (jobModel.getInputFile().isImage())
        return;

      JobParts jps = jobModel.getJobParts();
      // Reads the job's own rotate part even when a cut section is active.
      Size rs = jps.getRotateCrop().getAdjustedSize();
      fxHypRecSizeRot.setText(new StringTools(getContext()).toSizeString(rs.width, rs.height));
    } catch (Exception e) {
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateUiFromJob() {
    try {
      // The flag is reset in finally, so an exception cannot leave listeners ignoring user edits.
      updatingUiFromJob = true;

      if (getCutSection() == null) {
        JobPartRotate jpr = jobModel.getJobParts().getRotateCrop();
        fxRotChkFlipH.setSelected(jpr.isFlipH());
        fxRotChkFlipV.setSelected(jpr.isFlipV());
      } else {
        JobPartRotate jprc = getJobPart();
        fxRotChkFlipH.setSelected(jprc.isFlipH());
        fxRotChkFlipV.setSelected(jprc.isFlipV());
      }

      updateUiFromJobAspectRatio();
      updateRecSizeHyperlink();
    } finally {
      updatingUiFromJob = false;
    }
  }

  /**
   * Refreshes the aspect fields, keeping the caret of a focused field in place.
   */
  private void updateUiFromJobAspectRatio() {
    if (jobModel == null)
      return;

    // Re-fits the preview first, because a change in rotation can change whether width and height
    // are swapped.
    initRotCropUi();
    rotCropControl.initLinesOverlay();

    // setText moves the caret, so the caret of a focused field is saved and then restored; -1
    // means the field was not focused. For example, a caret at 2 in "16" goes back to 2 after the
    // rewrite.
    int posh = -1, posw = -1;
    if (fxTxtAspectH.isFocused())
      posh = fxTxtAspectH.getCaretPosition();
    fxTxtAspectH.setText(new StringTools(getContext()).toString(getJobPart().getAspectH()));
    if (posh >= 0)
      fxTxtAspectH.positionCaret(posh);

    if (fxTxtAspectW.isFocused())
      posw = fxTxtAspectW.getCaretPosition();
    fxTxtAspectW.setText(new StringTools(getContext()).toString(getJobPart().getAspectW()));
    if (posw >= 0)
      fxTxtAspectW.positionCaret(posw);

    boolean locked = getJobPart().isAspectRatioLocked();
    fxChkLockAspectRatio.setSelected(locked);
    try {
      // The aspect is applied before the crop frame and the angle, so the crop is drawn with the
      // current ratio.
      rotCropControl.updateAspectRatio();
      rotCropControl.updateUiCrop();
      rotCropControl.updateUiAngle();
    } catch (Exception e) {
    }
  }
}
