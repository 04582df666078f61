/*
 * Edits the flicker filter's threshold and window with two sliders, copying their values to and
 * from the job's flicker part. initControls has to create the sliders first, since
 * getFilterControls, updateJobFromUi and updateUiFromJob all dereference them.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.app.IContext;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFlicker;

/**
 * A UI panel for marking all flicker settings in a job
 */
public class FilterPanelFlicker extends FilterPanelBase{
  @FXML public HBox fxHbFlickerThresh;
  @FXML public HBox fxHbFlickerWindow;
  
  /**
   * Protected so subclasses can reach both sliders; they stay null until initControls runs.
   */
  protected SliderWithTextField sldTxtFlickerThresh;
  protected SliderWithTextField sldTxtFlickerWindow;
  
  public FilterPanelFlicker(IContext ctx) {
    super(ctx);
  }
  
  @Override
  protected void enableSubControls(){
  }
  
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm){
    return jm.getJobParts().getFlicker().enabledProperty();
  }
  
  @Override
  protected Control[] getFilterControls(){
    return new Control[] { sldTxtFlickerThresh.fxSlider, sldTxtFlickerWindow.fxSlider }; 
  }
  @Override
  protected JobPartFlicker getJobPart(){
    return jobParts.getFlicker();
  }
  
  @Override
  protected String getTpUiBindId(){
    return "FiltersPanel.fxTpFlicker";
  }
  
  @Override
  protected void initControls(){
    sldTxtFlickerThresh = SliderWithTextField.create(getContext(), 1.0, 1.0, 1.0, 100.0, 30, 0, true, false, true, 0);
    fxHbFlickerThresh.getChildren().add(sldTxtFlickerThresh.fxRoot);
    // Double-clicking resets the threshold to 35, and below, the window to 3.
    sldTxtFlickerThresh.setDoubleClickDefaultValue(35);
    sldTxtFlickerThresh.setTextOffsetValue(0);
    HBox.setHgrow(sldTxtFlickerThresh.fxRoot, Priority.ALWAYS);
    
    sldTxtFlickerWindow = SliderWithTextField.create(getContext(), 1.0, 1.0, 1.0, 10.0, 2, 0, true, false, true, 0);
    fxHbFlickerWindow.getChildren().add(sldTxtFlickerWindow.fxRoot);
    sldTxtFlickerWindow.setDoubleClickDefaultValue(3);
    sldTxtFlickerWindow.setTextOffsetValue(0);
    HBox.setHgrow(sldTxtFlickerWindow.fxRoot, Priority.ALWAYS);
  }

  @Override
  protected void updateJobFromUi(){
    JobPartFlicker jpf = getJobPart();
    // Slider values are truncated to int, so 34.9 is stored as 34.
    jpf.setThreshold((int)sldTxtFlickerThresh.fxSlider.getValue());
    jpf.setWindow((int)sldTxtFlickerWindow.fxSlider.getValue());
  }
  
  @Override
  protected void updateUiFromJob(){
    JobPartFlicker jpf = getJobPart();
    // The int values from the job part widen back to double for the sliders.
    sldTxtFlickerThresh.fxSlider.setValue(jpf.getThreshold());
    sldTxtFlickerWindow.fxSlider.setValue(jpf.getWindow());
  }
}
