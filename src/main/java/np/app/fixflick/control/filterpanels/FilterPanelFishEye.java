/*
 * Edits fisheye correction for a job through a camera chosen from a choice box and a strength
 * slider. setModel fills the camera list from the job before delegating to the base class.
 * updateJobFromUi resolves the selected display name through CameraLibrary and stores the camera
 * and strength, while updateUiFromJob selects the job's camera and restores the strength. Choosing
 * the unknown-camera entry disables the strength row, and a button opens the camera calibration
 * dialog.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.CameraCalib;
import np.app.fixflick.control.ListCamerasHelper;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.job.jobparts.JobParts;

/**
 * A UI panel for marking all fisheye settings in a job
 */
public class FilterPanelFishEye extends FilterPanelBase{
  /**
   * Static and public, so it is shared by every panel and stays null unless assigned elsewhere; it
   * is passed as the name checker each time the camera list is built.
   */
  public static ICamNameValidChecker DEFAULT_CAM_VALIED_CHECKER = null;
  
  @FXML public Label fxFisheyeLbStrength;
  @FXML public HBox fxHbCamStrength;  
  @FXML public Button fxBtnCamera;
 
  @FXML public ChoiceBox<String> fxFisheyeCbCamera;
  
  private SliderWithTextField sldtxtCamStrength;
  
  public FilterPanelFishEye(IContext ctx) {
    super(ctx);
  }
  
  @Override
  protected void enableSubControls(){
    // Null-safe check of the selected item against the localized unknown-camera label; with no
    // selection the flag stays false and the strength controls stay enabled.
    boolean selectedUnknownCam = fxFisheyeCbCamera != null && fxFisheyeCbCamera.getSelectionModel() != null && fxFisheyeCbCamera.getSelectionModel().getSelectedItem() != null && fxFisheyeCbCamera.getSelectionModel().getSelectedItem().equals(JavaApplication.getLabel("cunkcam")); 
    fxHbCamStrength.setDisable(selectedUnknownCam);
    fxFisheyeLbStrength.setDisable(selectedUnknownCam);
  }
  
  @FXML
  public void fxHandleBtnCamera(){
    try{
      FxTools fxTools = FxTools.getInstance(getContext());
      // Opens the camera calibration dialog on the main stage's root scene. Any failure while
      // loading or casting is printed to standard error, and no dialog appears.
      FxRootControl fxrc = fxTools.load(AppFace.get().getFxml("CameraCalib"));
      
      CameraCalib cc = (CameraCalib)fxrc.controller;
      RootScene rootScene = (RootScene)((FxApp)getContext().getApp()).getMainStage().getScene();
      // The dialog gets the main stage's scene as its parent before show is called with the
      // localized title.
      cc.setParent(rootScene);
      cc.show(fxrc, JavaApplication.getLabel("ccreatecamprof"), true);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm){
    return jm.getJobParts().getFisheye().enabledProperty();
  }
  @Override
  protected Control[] getFilterControls(){
    return new Control[] { sldtxtCamStrength.fxSlider, fxFisheyeCbCamera }; 
  }
  @Override
  protected JobPartFisheye getJobPart(){
    return jobParts.getFisheye();
  }
  
  @Override
  protected String getTpUiBindId(){
    return "FiltersPanel.fxTpFisheye";
  } 
  
  /**
   * Creates the camera list combo box
   * 
   * @param jm
   */
  private void initCameraList(Job jm){
    // A null job leaves the camera list untouched.
    if(jm != null){
      ListCamerasHelper lch = new ListCamerasHelper(getContext());
      lch.initCamerasList(fxFisheyeCbCamera, jm, null, DEFAULT_CAM_VALIED_CHECKER);
    }
  }

  
  @Override
  protected void initControls(){
    sldtxtCamStrength = SliderWithTextField.create(getContext(), 0.01, 0.01, 0., 2., 1., 0, true, false, false, 2);
    sldtxtCamStrength.setDoubleClickDefaultValue(1.);
    sldtxtCamStrength.setTextOffsetValue(0);
    fxHbCamStrength.getChildren().add(sldtxtCamStrength.fxRoot);
    HBox.setHgrow(sldtxtCamStrength.fxRoot, Priority.ALWAYS);
  }

  @Override
  public void setModel(Job jobModel,JobParts jps){
    // The camera list is filled before super.setModel, so the choice box entries exist before the
    // base class continues.
    initCameraList(jobModel);

    super.setModel(jobModel, jps);
  }
  @Override
  protected void updateJobFromUi(){
    Camera newCam = CameraLibrary.getInstance(getContext()).getCameraByDisplayName(fxFisheyeCbCamera.getSelectionModel().getSelectedItem());
    // A selected name that matches no camera in the library stores Camera.UNKNOWN in the job
    // metadata and a null camera in the fisheye part.
    if(newCam != null){
      jobModel.metaProps.camera.set(newCam.getDisplayName());
    }else{
      jobModel.metaProps.camera.set(Camera.UNKNOWN);
    }
    
    // Strength is stored as the raw slider value, and the camera is stored even when it is null.
    JobPartFisheye jpf = getJobPart();
    jpf.setStrength(sldtxtCamStrength.fxSlider.getValue());
    jpf.setCamera(newCam);
  }
  
  @Override
  protected void updateUiFromJob(){
    // Get the currently select camera for a job if any
    ListCamerasHelper lch = new ListCamerasHelper(getContext());
    lch.selectCamFromJob(fxFisheyeCbCamera, jobModel);
    
    JobPartFisheye jpf = getJobPart();
    sldtxtCamStrength.fxSlider.setValue(jpf.getStrength());
  }
}
