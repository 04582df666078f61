/*
 * Lets the user pick an effect and blend mode from an EffectsGrid and an opacity from a slider,
 * and copies them between these controls and the job's effect part. setModel builds the grid and
 * blend choice box for a non-null job before handing off to the base class. initControls creates
 * the opacity slider and hooks one listener to both grid properties, so any change runs the UI
 * callback. updateJobFromUi writes the selection into the job part, and updateUiFromJob reads it
 * back, which also fires that listener when the values differ. The update button renders a preview
 * of the player's current frame through the grid.
 */
package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.EffectsGrid;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelEffect extends FilterPanelBase{
  
  @FXML public ScrollPane fxScrollEffects;
  @FXML public HBox fxHbEffectStrength;
  @FXML public AnchorPane fxApContainerEffects;
  @FXML public ChoiceBox<String> fxCbBlendMode;
  
  @FXML public Button fxBtnUpdateEffects;
  
  /**
   * Initialized through the overridable createEffectsGrid while the object is being constructed,
   * after the super constructor returns, so an override runs before a subclass's own fields are
   * set.
   */
  EffectsGrid effectsGrid = createEffectsGrid();

  private SliderWithTextField sldTxtEffectOpacity;
  
  public FilterPanelEffect(IContext ctx) {
    super(ctx);
  }

  protected EffectsGrid createEffectsGrid(){
    return new EffectsGrid(getContext(), null, -1, 3);
  }
  @Override
  protected void enableSubControls() {
  }

  @FXML
  public void fxHandleBtnUpdateEffects(){
    try{
      // Hands the job and the OpenCV Mat of the player's current frame to the grid; any exception
      // along the way, such as a null editor or frame, is logged and not rethrown.
      effectsGrid.updatePreview(jobModel, getEditor().getPlayer().getCurrentImage(200).getMat());
    }catch(Exception e){
      log(e);
    }
  }
  public EffectsGrid getEffectsGrid(){
    return effectsGrid;
  }
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm){
    return jm.getJobParts().getEffect().enabledProperty();
  }
  @Override
  protected Control[] getFilterControls(){
    return new Control[] { sldTxtEffectOpacity.fxSlider }; 
  }
  @Override
  protected JobPartEffect getJobPart(){
    return jobParts.getEffect();
  }

  @Override
  protected String getTpUiBindId(){
    return "FiltersPanel.fxTpEffect";
  }
  
  @Override
  protected void initControls(){
    initSliders();
    
    ChangeListener<Object> lstEffects = new ChangeListener<Object>(){
      @Override
      public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue){
        // notify the UI callback when the effect or blend mode changes
        runs.callbackUi.run();
      }
    };
    
    effectsGrid.selectedEffectProperty().addListener(lstEffects);
    effectsGrid.selectedBlendModeProperty().addListener(lstEffects);
  }
  
  private void initSliders(){
    sldTxtEffectOpacity = SliderWithTextField.create(getContext(), 0.01, 0.01, 0., 1., 1., 0, true, false, false, 2);
    sldTxtEffectOpacity.setDoubleClickDefaultValue(1.);
    sldTxtEffectOpacity.setTextOffsetValue(0);
    fxHbEffectStrength.getChildren().add(sldTxtEffectOpacity.fxRoot);
    HBox.setHgrow(sldTxtEffectOpacity.fxRoot, Priority.ALWAYS);
  }

  @Override
  public void setModel(Job jobModel, JobParts jps){
    // For an image input the preview-update button is detached from its parent.
    if(jobModel != null && jobModel.getInputFile().isImage()){
      FxTools.getInstance(getContext()).removeNodeFromParent(fxBtnUpdateEffects);
    }
    // The grid and blend choice box are rebuilt only when a job is given and doUpdateUi holds, and
    // always before super.setModel runs.
    if(jobModel != null && doUpdateUi){
      effectsGrid.createEffectsGrid(jobModel, fxApContainerEffects);
      effectsGrid.initBlendChoiceBox(fxCbBlendMode);
    }
    
    super.setModel(jobModel, jps);
  }

  @Override
  protected void updateJobFromUi(){
    String selectedEff = effectsGrid.selectedEffectProperty().get();
    // With no cut section, the job's own effect part also gets the effect name and opacity; the
    // blend mode is written only to the part from getJobPart below.
    if(parent.getCutSection() == null){
      JobPartEffect jpe = jobModel.getJobParts().getEffect(); 
      jpe.setEffectName(selectedEff);
      jpe.setOpacity(sldTxtEffectOpacity.fxSlider.getValue());
    }

    JobPartEffect jpe = getJobPart();
    jpe.setEffectName(selectedEff);
    jpe.setBlendMode(effectsGrid.selectedBlendModeProperty().get());
    jpe.setOpacity(sldTxtEffectOpacity.fxSlider.getValue());
  }

  @Override
  protected void updateUiFromJob(){
    JobPartEffect jpe = getJobPart();
    effectsGrid.select(jpe.getEffectName());
    // Setting these grid properties fires the shared listener when the value actually changes, so
    // restoring from the job also runs the UI callback.
    effectsGrid.selectedBlendMode.set(jpe.getBlendMode());
    sldTxtEffectOpacity.fxSlider.setValue(jpe.getOpacity());
  }
}
