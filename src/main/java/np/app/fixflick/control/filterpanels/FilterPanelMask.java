/*
 * Drives mask painting on the editor's canvas. Toggle buttons choose whether to paint video or
 * static regions and whether the brush is round or square, and three sliders set size, hardness
 * and opacity. Toggle handlers, slider changes and setParent all lead into setDrawMode, which
 * posts to the FX thread, registers this panel with the canvas controller, rebuilds the brush
 * image and sets the paint mode. The fill and invert buttons forward straight to the canvas
 * controller, and the slider values are bound to ValueRestore keys.
 */
package np.app.fixflick.control.filterpanels;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.FiltersPanelBase;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartMaskedOverlay;

/**
 * Masking panel UI
 */
public class FilterPanelMask extends FilterPanelBase{
  
  @FXML public ToggleButton fxTbPaintVideo;
  @FXML public ToggleButton fxTbPaintStatic;
  
  @FXML public ToggleButton fxTbRound;
  @FXML public ToggleButton fxTbSquare;
  
  @FXML public HBox fxHbSldHardness;
  @FXML public HBox fxHbSldSize;
  @FXML public HBox fxHbSldOpacity;
 
  private SliderWithTextField sldTxtHardness;
  private SliderWithTextField sldTxtSize;
  private SliderWithTextField sldTxtOpacity;

  @FXML public Pane fxPanePaintControls;
  @FXML public HBox fxHbStaticFrame;
  
  public FilterPanelMask(IContext ctx) {
    super(ctx);
  }
  
  /**
   * Adjust brush hardness and size by delta values 
   */
  public void adjustBrush(double deltaHard, double deltaSize){
    // Clamping keeps the result inside the slider's range: with a max of 200, a size of 195 plus
    // 10 becomes 200. Each setValue that changes a value also triggers setDrawMode through the
    // listener added in initControls.
    double s = sldTxtSize.fxSlider.getValue() + deltaSize;
    s = MathTools.clamp(s, sldTxtSize.fxSlider.getMin(), sldTxtSize.fxSlider.getMax());
    sldTxtSize.fxSlider.setValue(s);

    double h = sldTxtHardness.fxSlider.getValue() + deltaHard;
    h = MathTools.clamp(h, sldTxtHardness.fxSlider.getMin(), sldTxtHardness.fxSlider.getMax());
    sldTxtHardness.fxSlider.setValue(h);
  }
  
  /**
   * Adjust the hight of the drawing options pane if in a toggle buttons is selected..
   */
  protected void animatePaintBox(){
    boolean selected = fxTbPaintStatic.isSelected() || fxTbPaintVideo.isSelected(); 
    // Height is animated to 120 when a paint toggle is on and to 0 otherwise, but only for a pane
    // styled fadeheight; opacity fades to 1 or 0 in either case.
    if(fxPanePaintControls.getStyleClass().contains("fadeheight")){
      double height = 0;
      if(selected){
        height = 120;
      }
      FxAnimations.animateAllHeights(fxPanePaintControls, height);
    }
    double shapeOpacity = 0;
    if(selected){
      shapeOpacity = 1;
    }
    FxAnimations.animateOpacity(new Node []{ fxPanePaintControls }, new double[]{ shapeOpacity }, null);
  }
  @Override
  protected void enableSubControls(){
  }
  
  /**
   * Ends the current paint mode
   */
  @FXML
  public void fxHandleBtnEndPaint(){
    // Clearing both paint toggles makes setDrawMode choose mode 0 and collapse the paint box.
    fxTbPaintStatic.setSelected(false);
    fxTbPaintVideo.setSelected(false);
    setDrawMode(); 
  }
  
  @FXML
  public void fxHandleBtnFillStatic(){
    try{
      getEditor().getCanvasController().fillStatic();
    }catch(Exception e){
    }
  }
  
  @FXML
  public void fxHandleBtnFillVideo(){
    try{
      getEditor().getCanvasController().fillVideo();
    }catch(Exception e){
    }
  }
  
  @FXML
  public void fxHandleBtnInvert(){
    try{
      getEditor().getCanvasController().invert();
    }catch(Exception e){
    }
  }
  
  @FXML
  @Override
  public void fxHandleChkFix(){
    super.fxHandleChkFix();
    // After the base handling, painting is switched off the same way as in fxHandleBtnEndPaint.
    fxTbPaintStatic.setSelected(false);
    fxTbPaintVideo.setSelected(false);
    setDrawMode();
  }
  
  @FXML
  public void fxHandleTbPaint(){
    setDrawMode();
  }
 
  @FXML
  public void fxHandleTbRound(){
    // Keeps one shape selected: unselecting round while square is off selects round again. Without
    // this, setDrawMode would read the unselected round button as a square brush.
    if(!fxTbRound.isSelected() && !fxTbSquare.isSelected()){
      fxTbRound.setSelected(true);
    }
    setDrawMode();
  }
  
  @FXML
  public void fxHandleTbSquare(){
    // Same rule for the square button, which is reselected when neither shape is on.
    if(!fxTbRound.isSelected() && !fxTbSquare.isSelected()){
      fxTbSquare.setSelected(true);
    }
    setDrawMode();
  }
  
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty(Job jm){
    return jm.getJobParts().getMaskedOverlay().enabledProperty();
  }
  
  @Override
  protected Control[] getFilterControls(){
    return new Control[] { }; 
  }
  
  @Override
  protected JobPartMaskedOverlay getJobPart(){
    return jobParts.getMaskedOverlay();
  }
  
  @Override
  protected String getTpUiBindId(){
    return "FiltersPanel.fxTpMask";
  }
    
  @Override
  protected void initControls(){
    initSliders();
    
    ChangeListener<Number> listener = new ChangeListener<Number>(){
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue){
        setDrawMode();
      }
    };
    
    // One listener is shared by all three sliders, so any size, hardness or opacity change reaches
    // the canvas.
    sldTxtHardness.fxSlider.valueProperty().addListener(listener);
    sldTxtSize.fxSlider.valueProperty().addListener(listener);
    sldTxtOpacity.fxSlider.valueProperty().addListener(listener);
    
    ValueRestore vs = ValueRestore.getInstance(getContext());
    // Each slider is bound to ValueRestore under its own string key.
    vs.bind(sldTxtHardness.fxSlider, "maskpanesldhardness");
    vs.bind(sldTxtSize.fxSlider, "maskpanesldsize");
    vs.bind(sldTxtOpacity.fxSlider, "maskpanesldopacity");
  }
  
  private void initSliders(){
    // Size is created first; the double-click defaults are 100 for size, 0.8 for hardness and 1
    // for opacity.
    sldTxtSize = SliderWithTextField.create(getContext(), 1.0, 1.0, 1.0, 200.0, 100.0, 0, true, false, true, 0);
    sldTxtSize.setDoubleClickDefaultValue(100.0);
    sldTxtSize.setTextOffsetValue(0);
    fxHbSldSize.getChildren().add(sldTxtSize.fxRoot);
    HBox.setHgrow(sldTxtSize.fxRoot, Priority.ALWAYS);
    
    sldTxtHardness = SliderWithTextField.create(getContext(), 0.01, 0.01, 0., 1., 0.8, 0, true, false, false, 2);
    sldTxtHardness.setDoubleClickDefaultValue(0.8);
    sldTxtHardness.setTextOffsetValue(0);
    fxHbSldHardness.getChildren().add(sldTxtHardness.fxRoot);
    HBox.setHgrow(sldTxtHardness.fxRoot, Priority.ALWAYS);

    sldTxtOpacity = SliderWithTextField.create(getContext(), 0.01, 0.01, 0., 1., 1., 0, true, false, false, 2);
    sldTxtOpacity.setDoubleClickDefaultValue(1.0);
    sldTxtOpacity.setTextOffsetValue(0);
    fxHbSldOpacity.getChildren().add(sldTxtOpacity.fxRoot);
    HBox.setHgrow(sldTxtOpacity.fxRoot, Priority.ALWAYS);
  }
  
  /**
   * Initialize the static frame chooser
   */
  public void initStaticFrameChooser(){
    FxRootControl fxrcsf = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("VideoEditorStaticFrame", "filterpanels"));
    VideoEditorStaticFrame vesf = (VideoEditorStaticFrame)fxrcsf.controller;
    vesf.setEditor(getEditor());
    
    // The loaded root is cast to HBox, so an FXML with any other root type throws
    // ClassCastException; nothing in this method catches it.
    HBox vesfRoot = (HBox)fxrcsf.root;
    fxHbStaticFrame.getChildren().add(vesfRoot);
  }

  /**
   * Update the canvas controller with new settings for creating a masking region. 
   * Uses toggle controls and range slides
   */  
  public void setDrawMode(){
    // Nothing happens while there is no editor or canvas controller. Otherwise the work is posted
    // with Platform.runLater, so the call can come from any thread and runs later on the FX
    // application thread.
    if(getEditor() != null && getEditor().getCanvasController() != null){
      Platform.runLater(new Runnable(){
        @Override
        public void run(){
          // Perform this back on the main thread
          
          CanvasController cc = getEditor().getCanvasController();
          cc.setMaskPanel(FilterPanelMask.this);
          setDrawMode(cc);
        }
      });
    }
  }
  
  private void setDrawMode(CanvasController cc){
    animatePaintBox();
    
    BrushCreator bc = new BrushCreator(getContext());
    
    // 0 = round brush, 1 = square brush
    int shape = fxTbRound.isSelected() ? 0 : 1;
    double opacity = sldTxtOpacity.fxSlider.getValue();
    double hardness = sldTxtHardness.fxSlider.getValue();
    double size = sldTxtSize.fxSlider.getValue();
    
    // The video-colored brush is built first and replaced by the static color only when static
    // painting is on, so with both toggles off the video color is passed.
    Image paint = bc.createBrush(shape, hardness, size, BrushCreator.COLOR_VIDEO);
    if(fxTbPaintStatic.isSelected()){
      paint = bc.createBrush(shape, hardness, size, BrushCreator.COLOR_STATIC);
    }
    
    cc.setBrushes(paint, shape, opacity, hardness, size);

    // mode 1 paints video, 2 paints static, 0 disables painting
    if(fxTbPaintVideo.isSelected()){
      cc.setMode(1);
    }else if(fxTbPaintStatic.isSelected()){
      cc.setMode(2);
    }else {
      cc.setMode(0);
    }
  }
  
  @Override
  public void setParent(FiltersPanelBase fpb){
    super.setParent(fpb);
    // Rerun after the parent is set so the canvas controller picks up this panel's current brush
    // and mode.
    setDrawMode();
  }

  /**
   * Switches the currently selected brush
   */
  public void switchBrush(){
    // Selecting the other paint toggle does not clear this one here; the resulting mode follows
    // setDrawMode's order, video first.
    if(fxTbPaintStatic.isSelected()){
      fxTbPaintVideo.setSelected(true);
    }else{
      fxTbPaintStatic.setSelected(true);
    }
    setDrawMode();
  }
  
  @Override
  protected void updateJobFromUi(){
    
  }
  
  @Override
  protected void updateUiFromJob(){
    
  }
}
