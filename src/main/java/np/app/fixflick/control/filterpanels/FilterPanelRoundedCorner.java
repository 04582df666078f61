/*
 * Edits the radius and fill color of the rounded-corners job part. The radius slider and the color
 * picker are built in code inside their FXML boxes. The slider value is copied to and from the
 * part without scaling, and the color is converted between JavaFX and AWT in both directions.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRoundedCorners;

/**
 * Filter panel for {@link JobPartRoundedCorners}.
 */
public class FilterPanelRoundedCorner extends FilterPanelBase {

  // ***************************************************************************
  // * fields
  // ***************************************************************************

  @FXML
  public HBox fxHbRcRadius, fxHbCpRounded;

  /**
   * Created in initControls, so it is null until that call has run.
   */
  private ColorPicker cpRoundedCorners;

  private SliderWithTextField sldtxtRoundedRadius;

  // ***************************************************************************
  // * constructors
  // ***************************************************************************

  public FilterPanelRoundedCorner(IContext ctx) {
    super(ctx);
  }

  // ***************************************************************************
  // * methods
  // ***************************************************************************

  /**
   * <b>Overwrite</b><br>
   * does nothing
   */
  @Override
  protected void enableSubControls() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
    return jm.getJobParts().getRoundedCorners().enabledProperty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Control[] getFilterControls() {
    // Both controls come from initControls and must exist before this is called.
    return new Control[]{
        sldtxtRoundedRadius.fxSlider, cpRoundedCorners
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JobPartRoundedCorners getJobPart() {
    return jobParts.getRoundedCorners();
  }

  @Override
  protected String getTpUiBindId() {
    return "FiltersPanel.fxTpRounded";
  }

  /**
   * <b>Overwrite</b><br>
   * {@inheritDoc}
   */
  @Override
  protected void initControls() {
    // The picker is created inside fxHbCpRounded rather than injected from FXML.
    cpRoundedCorners = FxTools.getInstance(getContext()).createColorPicker(getContext(), fxHbCpRounded, false);
    sldtxtRoundedRadius = SliderWithTextField.create(getContext(), 0.01, 0.01, 0.0, 1.0, 0.0, 0, true, false, false, 2);
    // A double-click resets the radius to 0.0, which corresponds to square corners.
    sldtxtRoundedRadius.setDoubleClickDefaultValue(0.0);
    sldtxtRoundedRadius.setTextOffsetValue(0.0);
    fxHbRcRadius.getChildren().add(sldtxtRoundedRadius.fxRoot);
    // Lets the slider take up all the spare width in its row.
    HBox.setHgrow(sldtxtRoundedRadius.fxRoot, Priority.ALWAYS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateJobFromUi() {
    JobPartRoundedCorners jprc = getJobPart();
    // The slider value is stored as the radius directly.
    jprc.setRadius(sldtxtRoundedRadius.fxSlider.getValue());
    jprc.setColor(FxTools.getInstance(getContext()).getAwtColorFromFx(cpRoundedCorners.getValue()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateUiFromJob() {
    JobPartRoundedCorners jprc = getJobPart();
    sldtxtRoundedRadius.fxSlider.setValue(jprc.getRadius());
    // The stored AWT color is converted back to JavaFX for the picker.
    Color col = fxcvt.getFxColorFromAwt(jprc.getColor());
    cpRoundedCorners.setValue(col);
  }

}
