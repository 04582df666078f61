/*
 * Abstract base for a filter sub-panel that keeps a set of JavaFX controls and one Job with its
 * JobParts in step, in both directions. After FXML loading, initialize builds the controls, binds
 * the root pane through ValueRestore and registers runs.callbackUi on every filter control. Job
 * change events run updateUi on the UI thread, which pushes job values into the controls. Control
 * changes go through updateModel, which writes them back. The isAdjusting flag stops each
 * direction from retriggering the other. setModel swaps the observed job, and unbind stops all
 * further event handling.
 */
package np.app.fixflick.control.filterpanels;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

import np.app.fixflick.control.FiltersPanelBase;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.tools.FxCvTools;

public abstract class SubPanel extends CvContextOwner {

  /**
   * Style given to the name label while isPanelSelected is true; the label's style is cleared
   * otherwise.
   */
  public static String CSS_SELECTED_LBL = "";

  @FXML
  public Label fxLblFilterName;

  @FXML
  public Label fxLblFilterIcon;

  @FXML
  public TitledPane fxTpRoot;

  /**
   * Set while updateUi or updateModel runs. updateModel returns at once while it is set, so
   * control events fired by updateUiFromJob's own value changes are not written back into the job.
   */
  protected boolean isAdjusting = false;
  /**
   * Its callbackUi is what initListeners attaches to each filter control.
   */
  protected final RunnableWrapper runs = new RunnableWrapper(this);

  protected Job jobModel = null;
  protected JobParts jobParts = null;
  protected FiltersPanelBase parent = null;
  /**
   * Cleared only by unbind; after that handleModelChangeEvent and handleUiChangeEvent return
   * immediately.
   */
  protected boolean isBound = true;
  /**
   * Set on every handleModelChangeEvent call and cleared by the first queued runnable. Later
   * runnables from the same burst see false and return.
   */
  private boolean requestHandleModelChange = false;
  /**
   * The exact instance registered on jobModel, kept so removeModelListeners can remove that same
   * object from both observer lists.
   */
  private Delegs.VoidObserver modelObserver = null;
  private boolean doUpdateModel = true;
  protected boolean doUpdateUi = true;
  protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());

  public SubPanel(final IContext ctx) {
    super(ctx);
  }

  /**
   * One observer is added to both the data-changed and the data-reset lists. It posts updateUi
   * through runInUiThread, so the controls are touched on the UI thread whichever thread raises
   * the event.
   */
  private void addModelListeners(final Job jobModel) {
    if (this.jobModel == null || this.jobModel == null) {
      return;
    }
    final Delegs.VoidObserver obsModel = new Delegs.VoidObserver() {
      @Override
      public void invoke() {
        FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
          @Override
          public void run() {
            updateUi();
          }
        });
      }
    };
    jobModel.observersDataChanged.add(obsModel);
    jobModel.observersDataReset.add(obsModel);
    modelObserver = obsModel;
  }

  /**
   * Must run while this.jobModel still points at the old job, since the observer is removed from
   * that job's lists; setModel keeps this order.
   */
  private void removeModelListeners() {
    if (modelObserver != null && this.jobModel != null) {
      this.jobModel.observersDataChanged.remove(modelObserver);
      this.jobModel.observersDataReset.remove(modelObserver);
    }
    modelObserver = null;
  }

  protected abstract void enableControls();

  protected abstract void enableFilter();

  public abstract void enableRootFromChk();

  protected abstract Control[] getFilterControls();

  public Job getJobModel() {
    return jobModel;
  }

  public JobParts getJobParts() {
    return jobParts;
  }

  public FiltersPanelBase getParent() {
    return parent;
  }

  protected abstract String getTpUiBindId();

  /**
   * Defers the refresh with Platform.runLater. Three calls before the UI thread runs give one
   * updateUi, enableControls and handleUiChangeEvent sequence.
   */
  public void handleModelChangeEvent() {
    if (!isBound) {
      return;
    }
    requestHandleModelChange = true;
    Platform.runLater(new Runnable() { // repeated calls before this runs are handled only once
      @Override
      public void run() {
        if (!requestHandleModelChange) {
          return;
        }
        requestHandleModelChange = false;
        updateUi();
        enableControls();
        // Writes the refreshed control values back into the job via updateModel, when
        // doUpdateModel allows it.
        handleUiChangeEvent();
      }
    });
  }

  public void handleUiChangeEvent() {
    if (!isBound) {
      return;
    }
    if (doUpdateModel) {
      enableControls();
      updateModel();
    }
  }

  protected abstract void initControls();

  /**
   * Controls must exist before the pane is bound and before listeners are attached to the array
   * from getFilterControls.
   */
  @FXML
  public void initialize() {
    initControls();
    initUiBinding();
    initListeners();
  }

  protected void initListeners() {
    Control[] filterControls = getFilterControls();
    StandardEventsListener.initStandardEvents(filterControls, runs.callbackUi); // add uiobservers
  }

  private void initUiBinding() {
    // The key comes from the subclass, so each panel type registers its root pane under its own
    // id.
    ValueRestore.getInstance(getContext()).bind(fxTpRoot, getTpUiBindId());
  }

  protected abstract boolean isPanelSelected();

  public void setDoUpdate(final boolean updatemodel, final boolean updateui) {
    this.doUpdateModel = updatemodel;
    this.doUpdateUi = updateui;
  }

  private void setIsAdjusting(final boolean adj) {
    isAdjusting = adj;
  }

  /**
   * Detaches from the previous job before replacing the fields; the old job then no longer
   * triggers updateUi on this panel.
   */
  public void setModel(final Job jobModel, final JobParts jps) {
    removeModelListeners();
    this.jobModel = jobModel;
    this.jobParts = jps;
    addModelListeners(jobModel);
  }

  public void setParent(final FiltersPanelBase fpb) {
    this.parent = fpb;
  }

  protected abstract void setRootCheckBox();

  /**
   * Rewrites the icon's style path. Selected, on an HD-or-smaller screen, "/img/x_norm.png"
   * becomes "/img/x_hover.png", then "/imghd/x_hover.png", then "/imghd/x_hover_hd.png".
   */
  protected void setSelectedStyle() {
    boolean selected = isPanelSelected();

    if (fxLblFilterName != null) {
      if (selected) {
        fxLblFilterName.setStyle(CSS_SELECTED_LBL);
      } else {
        fxLblFilterName.setStyle("");
      }
    }

    if (fxLblFilterIcon != null) {
      String style = fxLblFilterIcon.getStyle();
      if (style != null) {
        if (selected) { // use hover ico on selected
          style = style.replace("norm", "hover");
        } else {
          style = style.replace("hover", "norm");
        }
        JavaFxApplication fxapp = (JavaFxApplication) getContext().getApp();
        if (fxapp.isScreenResHdOrSmaller()) {
          style = style.replace("/img/", "/imghd/");
          // Skips the suffix when the path already ends in "_hd.png", so repeated calls do not
          // append it twice.
          if (style.indexOf("_hd.png") < 0) {
            style = style.replace(".png", "_hd.png");
          }
        }

        // Applied last so the skin adjustment sees the already rewritten path.
        style = fxapp.getFace().adjustPathsForSkin(style);
        fxLblFilterIcon.setStyle(style);
      }
    }
  }

  public void unbind() {
    isBound = false;
    removeModelListeners();
  }

  protected abstract void updateEditorPreview();

  protected abstract void updateJobFromUi();

  /**
   * Skips when a UI refresh is running, no parts are set or model updates are off. enableFilter
   * runs before the controls are copied into the job, and finally clears the flag even if either
   * throws.
   */
  protected void updateModel() {
    if (isAdjusting || jobParts == null || !doUpdateModel) {
      return;
    }
    try {
      setIsAdjusting(true);
      enableFilter();
      updateJobFromUi();
    } finally {
      setIsAdjusting(false);
    }
  }

  /**
   * enableControls and setSelectedStyle still run when jobParts is null or doUpdateUi is false;
   * only the job-to-control copy is skipped.
   */
  public void updateUi() {
    if (jobParts != null && doUpdateUi) {
      try {
        setIsAdjusting(true);
        setRootCheckBox();
        updateUiFromJob();
        updateEditorPreview();
      } finally {
        setIsAdjusting(false);
      }
    }
    enableControls();
    setSelectedStyle();
  }

  protected abstract void updateUiFromJob();
}
