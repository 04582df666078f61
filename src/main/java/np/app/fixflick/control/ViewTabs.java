/*
 * Hosts the basic and advanced job views in two tabs that share one observable job list.
 * initialize relabels the tabs, loads both views from FXML, links their selections both ways,
 * restores the tab selection and schedules the tutorial. Every change to the job list is persisted
 * and updates the drag-here overlay, which is visible only while the list is empty. A tab switch
 * stops playback, closes popovers, refreshes the export pane and swaps which view is showing. It
 * also records an undo step unless the tab pane's user data is Boolean true.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.undo.UndoRedoTabSelection;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

public class ViewTabs extends ContextOwner
{
   /**
    * Both views get this same list, so a job added here appears in each of them, and every add or
    * remove reaches the listener set in the constructor.
    */
   private final ObservableList<Job> jobs = FXCollections.observableArrayList();
   
   @FXML
   public Pane fxPaneOverlay;
   @FXML
   public Tab fxTabBasic;
   @FXML
   public Tab fxTabAdvanced;
   @FXML
   public AnchorPane fxTpBasic;
   @FXML
   public AnchorPane fxTpAdvanced;
   @FXML
   public ImageView fxImageDragHere;
   @FXML
   public TabPane fxTabPane;
   @FXML
   private JobsViewBasic basicView; 
   @FXML
   public Label fxLblDragHere;
   private JobsViewAdvanced advancedView; 
   
   JobsPaneJobsBinder jpjb = new JobsPaneJobsBinder(getContext());
   JobsPaneSectionsBinder jpsb = new JobsPaneSectionsBinder(getContext());

   public ViewTabs(IContext ctx)
   {
      super(ctx);
      // The listener is added before FXML injection, which is why it checks fxPaneOverlay for
      // null.
      jobs.addListener(new ListChangeListener<Job>(){
         @Override
         public void onChanged(javafx.collections.ListChangeListener.Change<? extends Job> c)
         {
            JobPersistor.getInstance(getContext()).saveFilesList(jobs);
            if(null != fxPaneOverlay)
               fxPaneOverlay.setVisible(jobs.size() == 0);
         }});
   }

   public void addJobs(List<Job> jobs)
   {
      // contains compares by equals, so jobs already in the list are skipped. Each add fires the
      // listener on its own, so adding three new jobs saves the file list three times.
      for(Job j : jobs)
         if(!this.jobs.contains(j))
         this.jobs.add(j);
   }

   @FXML
   public void fxHandleClickToOpen()
   {
      try
      {
         // Delegates to the toolbar's open handler. Any exception, such as the scene not being a
         // RootScene, is ignored.
         RootScene rs = (RootScene) ((FxApp)getContext().getApp()).getMainStage().getScene();
         rs.getToolbar().fxHandleBtnOpen();
      }
      catch(Exception ex)
      {}
   }

   public JobsView getActiveJobsview()
   {
     // The result is null when neither tab is selected. getAllJobs and getSelectedJobs use it
     // directly, so they rely on one tab being selected.
     if(fxTabBasic.isSelected())
        return basicView;
     else if(fxTabAdvanced.isSelected())
        return advancedView;
     return null;
   }
   
   public JobsViewAdvanced getAdvancedView()
   {
      return advancedView;
   }

   public ObservableList<Job> getAllJobs()
   {
      return getActiveJobsview().getAllJobs();
   }

   public ObservableList<Job> getSelectedJobs()
   {
      return getActiveJobsview().getSelectedJobs();
   }


   
   private void handleTabSelectionChanged()
   {
      Object userData = fxTabPane.getUserData();
      // The flag is read when the selection changes. The view switch itself runs later on the FX
      // thread with the captured value.
      final boolean isUndoStep = 
      userData != null 
      && userData instanceof Boolean
      && (Boolean) userData;
      
      Platform.runLater(new Runnable(){
         @Override
         public void run()
         {
            handleTabSelectionChangedRun(!isUndoStep);
         }});
      
   }
   
   protected void handleTabSelectionChangedRun(boolean saveUndoStep)
   {
      VideoPlayerC.getInstance(getContext()).stop();
      PopOverCreator.getInstance(getContext()).closeAllPops();
      RootScene rs = (RootScene) ((FxApp)getContext().getApp()).getMainStage().getScene();
      // The export pane is refreshed from the root scene's selection, which is taken after the tab
      // change.
      rs.getExportPane().updateSelectedItems(rs.getSelectedJobs());
      if(fxTabAdvanced.isSelected())
      {
         advancedView.setShowing(true);
         basicView.setShowing(false);
         // Exceptions from refreshing the open editor are swallowed, so the view swap and undo
         // step still happen.
         try
         {
            advancedView.getOpenEditor().getFiltersPanel().updateUiFromJob();
            advancedView.getOpenEditor().updateFilterCacheAndShowCurrentFrame();
         }
         catch(Exception ex)
         {}
         
         // The step stores the previous and the new tab in that order, so undoing it reselects the
         // previous tab.
         if(saveUndoStep)
         saveUndoRedo(fxTabBasic, fxTabAdvanced);
      }
      else
      {
         advancedView.setShowing(false);
         basicView.setShowing(true);
         if(saveUndoStep)
         saveUndoRedo(fxTabAdvanced, fxTabBasic);
      }
   }
   
   /**
    * Must run after FXML injection, because it fills fxTpBasic and fxTpAdvanced. Both views get
    * the same job list and the same two binders.
    */
   private void initControlsViews()
   {
      //load basic view
      FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("JobsViewBasic"));
      AnchorPane basicRoot = (AnchorPane) fxrc.root;
      basicView = (JobsViewBasic) fxrc.controller;
      basicView.setJobList(jobs);
      basicView.setJobsBinder(jpjb, jpsb);
      basicRoot.setMaxHeight(Double.MAX_VALUE);
      basicRoot.setMaxWidth(Double.MAX_VALUE);

      // Zero anchors on all four sides stretch the view's root to fill the tab content.
      AnchorPane.setBottomAnchor(basicRoot, 0.0);
      AnchorPane.setTopAnchor(basicRoot, 0.0);
      AnchorPane.setLeftAnchor(basicRoot, 0.0);
      AnchorPane.setRightAnchor(basicRoot, 0.0);
      
      fxTpBasic.getChildren().add(basicRoot);

      //load advanced view
      fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("JobsViewAdvanced"));
      AnchorPane advRoot = (AnchorPane) fxrc.root;
      advancedView = (JobsViewAdvanced) fxrc.controller;
      advancedView.setJobsBinder(jpjb, jpsb);
      advancedView.setJobList(jobs);
      
      advRoot.setMaxHeight(Double.MAX_VALUE);
      advRoot.setMaxWidth(Double.MAX_VALUE);
      
      AnchorPane.setBottomAnchor(advRoot, 0.0);
      AnchorPane.setTopAnchor(advRoot, 0.0);
      AnchorPane.setLeftAnchor(advRoot, 0.0);
      AnchorPane.setRightAnchor(advRoot, 0.0);
      
      fxTpAdvanced.getChildren().add(advRoot);
      
      //init syncing mechanism of selected files
      initListSelectionSync(basicView, advancedView);
      // Selection sync is registered in both directions, so a selection made in either view is
      // mirrored in the other.
      initListSelectionSync(advancedView, basicView);
      
      // The overlay sits above the tab pane, so the drag-here hint covers both views while it is
      // visible.
      fxPaneOverlay.toFront();
      fxTabPane.toBack();

      basicView.setShowing(true);
      
      //listener on tab selection change
      fxTabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>()
      {
         public void changed(ObservableValue<? extends Number> ov,
            Number oldValue, Number newValue)
         {
            handleTabSelectionChanged();
         }
      }
   );
   }
   
   
   @FXML 
   public void initialize()
   {
      // Each tab's title is moved into a Label graphic and its text is cleared, so the title
      // appears only once.
      fxTabAdvanced.setGraphic(new Label(fxTabAdvanced.getText()));
      fxTabBasic.setGraphic(new Label(fxTabBasic.getText()));
      fxTabAdvanced.setText("");
      fxTabBasic.setText("");
      
      initControlsViews();
      
      // If restoring the saved selection changes the tab, the listener added in initControlsViews
      // fires and runs the full switch handling.
      ValueRestore.getInstance(getContext()).bind(fxTabPane, "fxModulesTabPane");
      
      Platform.runLater(new Runnable(){
         @Override
         public void run()
         {
         ((FxApp)getContext().getApp()).showTutorial(false);
         }
      });
   }
   
   /**
    * Whenever from reports a list change, its currently selected job is selected in to.
    * Exceptions, such as an empty selection model, are ignored.
    */
   private void initListSelectionSync(final JobsView from, final JobsView to)
   {
      from.observersListChanged.add(new Delegs.VoidObserver(){
         @Override
         public void invoke()
         {
            try
            {
               Job selectedItem = from.fxListJobs.getSelectionModel().getSelectedItem();
               to.doSelect(selectedItem);
            }
            catch(Exception ex)
            {}
         }});
   }
   
   private void saveUndoRedo(Tab before, Tab after)
   {
      getContext().getApp().getUndoRedo().push( new UndoRedoTabSelection(fxTabPane, before, after));
   }
   
}
