/*
 * Edits a single photo job: it holds the job, a filters panel and a photo preview loaded from
 * FXML. initialize builds the filters panel and starts the delayed update thread, and setJob then
 * stores the job, passes it to the panel and loads the preview. Preview refreshes run only when no
 * jobs view is set or that view is showing, and only once a preview exists. The video analysis
 * hook does nothing here, and initialization reports as finished at once.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class PhotoEditor extends EditorBase {

    @FXML
    public VBox fxVboxPhoto;
    @FXML
    public SplitPane fxSplitPlayer;
    @FXML
    public AnchorPane fxAnchorRight;
    protected Job job = null;

    protected PhotoPreview pPreview;
    private FiltersPanel fp;
    private AnchorPane previewRoot;
    private JobsViewAdvanced jobsView = null;

    public PhotoEditor(IContext ctx) {
        super(ctx);
    }

    @Override
    public void analyzeVideo(Delegs.BooleanObserver callback) {
    }

    @Override
    public void dispose() {
        super.dispose();
        // The preview exists only after setJob, so it may still be null here.
        if (null != pPreview)
            pPreview.dispose();

    }

    @Override
    public Stage getEditorDialogStage() {
        return ((FxApp) getContext().getApp()).getMainStage();
    }

    @Override
    public FiltersPanel getFiltersPanel() {
        return fp;
    }

    @Override
    public Job getJob() {
        return job;
    }

    @Override
    public PlayerAnchorPane getPlayer() {
        return pPreview;
    }

    /**
     * Subclasses can override this to load a different preview layout through initPreview.
     */
    protected String getPreviewFxmlId() {
        return "PhotoPreview";
    }

    private void handlePreviewResized() {
    }

    @Override
    public void initFilterPanel() {
        FxRootControl fxrcFiltPanel = FiltersPanel.getNewFiltersPanel(getContext());
        fp = (FiltersPanel) fxrcFiltPanel.controller;
        fp.setJob(job);
        fp.setEditor(this);
        // When the layout has no right anchor, the panel is still created and given the job but is
        // not shown.
        if (null != fxAnchorRight)
            fxAnchorRight.getChildren().add((AnchorPane) fxrcFiltPanel.root);
    }

    @FXML
    public void initialize() {
        initFilterPanel();
        startDelayedUpdateThread();
    }

    /**
     * Runs on each setJob call, loading a new preview controller and inserting its root at the top
     * of the photo box, stretched to take the spare height.
     */
    protected void initPreview() {
        FxRootControl fxrc = FxTools.getInstance(getContext())
                .load(AppFace.get().getFxml(getPreviewFxmlId()));
        pPreview = (PhotoPreview) fxrc.controller;
        pPreview.setJob(job);
        previewRoot = (AnchorPane) fxrc.root;
        previewRoot.setMaxHeight(Double.MAX_VALUE);
        previewRoot.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(previewRoot, Priority.ALWAYS);
        fxVboxPhoto.getChildren().add(0, previewRoot);
        ChangeListener<Number> listener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                                Number newValue) {
                handlePreviewResized();
            }
        };
        previewRoot.widthProperty().addListener(listener);
        previewRoot.heightProperty().addListener(listener);

    }

    @Override
    public boolean isInitFinished() {
        return true;
    }

    @Override
    protected void quickUpdatePreview() {
        // Same guard as updateFilterCacheAndShowCurrentFrame, but it asks the preview for its
        // quick filter update.
        if ((jobsView == null || jobsView.isShowing()) && pPreview != null)
            pPreview.updateFiltersQuick();
    }

    @Override
    public boolean setJob(Job j) {
        job = j;
        // fp is null when setJob runs before initialize; initFilterPanel then picks up the stored
        // job itself.
        if (fp != null)
            fp.setJob(job);
        initPreview();
        // Returns true only when the job's input file is an image; the job is stored and the
        // preview is loaded either way.
        return j.getInputFile().isImage();
    }

    @Override
    public void setJobsView(JobsViewAdvanced jva) {
        jobsView = jva;
    }

    @Override
    public void updateFilterCacheAndShowCurrentFrame() {
        if ((jobsView == null || jobsView.isShowing()) && pPreview != null)
            pPreview.updateFilters();
    }

}
