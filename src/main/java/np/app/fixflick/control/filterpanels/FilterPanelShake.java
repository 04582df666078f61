/*
 * Edits the shake-stabilization job part through one slider and an adaptive-crop checkbox. A
 * single slider value sets both the sensitivity and the smoothing frame count, using different
 * divisors. Each write starts a new video analysis and recomputes the recommended output size,
 * which is shown in a hyperlink that can apply it.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;

public class FilterPanelShake extends FilterPanelBase {

  /**
   * Converts between the slider value and the stored values: slider 10 gives a sensitivity of
   * 10/50 = 0.2 and a smoothing of 10/16 = 0.625 frames.
   */
  final public static double MUL_SHAKESENSITIVITY = 50.0;
  final public static double MUL_SHAKESMOOTH = 16.0;

  @FXML
  public HBox fxHbShake;

  @FXML
  public HBox fxHbRecSizeStab;

  @FXML
  public CheckBox fxShakeChkAdaptive;

  @FXML
  public Hyperlink fxHypRecSizeStab, fxHypOrigSizeStab;

  protected SliderWithTextField sldtxtShake;

  public FilterPanelShake(IContext ctx) {
    super(ctx);
  }

  @Override
  protected void enableSubControls() {

  }

  @FXML
  public void fxHandleHypOrigSize() {
    try {
      Job j = jobModel;
      j.getOutputSettings().setOutSize(j.getOriginalSize());
    } catch (Exception e) {
    }
  }

  @FXML
  public void fxHandleHypRecSizeStab() {
    try {
      // Applies the size that the shake part recommends for the current settings.
      Size ss = getJobPart().getRecommendedSize();
      jobModel.getOutputSettings().setOutSize(ss);
    } catch (Exception e) {
    }
  }

  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
    return jm.getJobParts().getShake().enabledProperty();
  }

  @Override
  protected Control[] getFilterControls() {
    return new Control[]{
        fxShakeChkAdaptive, sldtxtShake.fxSlider
    };
  }

  @Override
  protected JobPartShake getJobPart() {
    return jobParts.getShake();
  }

  @Override
  protected String getTpUiBindId() {
    return "FiltersPanel.fxTpShake";
  }

  @Override
  protected void initControls() {
    // The slider is created in code and added to fxHbShake, and a double-click resets it to 10.0.
    sldtxtShake = SliderWithTextField.create(getContext(), 1.0, 1.0, 1.0, 20.0, 10.0, 0, true, false, true, 0);
    fxHbShake.getChildren().add(sldtxtShake.fxRoot);
    sldtxtShake.setDoubleClickDefaultValue(10.0);
    sldtxtShake.setTextOffsetValue(0.0);
    HBox.setHgrow(sldtxtShake.fxRoot, Priority.ALWAYS);
  }

  @Override
  public void setModel(Job jobModel, JobParts jps) {
    super.setModel(jobModel, jps);

    // The original size label needs a non-null job.
    if (jobModel == null || jobModel == null)
      return;

    Size s = jobModel.getOriginalSize();
    fxHypOrigSizeStab.setText(new StringTools(getContext()).toSizeString(s.width, s.height));
  }

  @Override
  protected void updateJobFromUi() {
    JobPartShake jps = getJobPart();

    jps.setAdaptiveCrop(fxShakeChkAdaptive.isSelected());
    // Both values are derived from the same slider position, so they always change together.
    jps.setSensitivity(sldtxtShake.fxSlider.getValue() / MUL_SHAKESENSITIVITY);
    jps.setSmoothNrFrames(sldtxtShake.fxSlider.getValue() / MUL_SHAKESMOOTH);

    // Re-runs the analysis so that the new sensitivity takes effect before the recommended size is
    // read.
    parent.analyzeVideo(false, false);
    updateRecSizeHyperlink();
  }

  protected void updateRecSizeHyperlink() {
    try {
      // ss is final so the anonymous Runnables can capture it; the first one fills its fields and
      // the second formats them into the hyperlink.
      final Size ss = new Size(0, 0);
      FxTools.getInstance(getContext()).runInWorker(new Runnable() {
        @Override
        public void run() {
          Size s = getJobPart().getRecommendedSize();
          ss.width = s.width;
          ss.height = s.height;
        }
      }, new Runnable() {
        @Override
        public void run() {
          fxHypRecSizeStab.setText(new StringTools(getContext()).toSizeString(ss.width, ss.height));
        }
      });
    } catch (Exception e) {
    }
  }

  @Override
  protected void updateUiFromJob() {
    JobPartShake jps = getJobPart();

    fxShakeChkAdaptive.setSelected(jps.isAdaptiveCrop());
    // The slider is restored from the sensitivity alone, e.g. 0.2 * 50 = 10; smoothing is derived
    // again from that slider on the next write.
    sldtxtShake.fxSlider.setValue(MUL_SHAKESENSITIVITY * jps.getSensitivity());

    updateRecSizeHyperlink();
  }

}
