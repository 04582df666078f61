/*
 * Shows a filter panel inside a pseudo-modal dialog bound to a clone of the current job. The
 * original job part is changed only when OK is pressed. show loads the container and content FXML,
 * sizes the container from the main stage, and gives the content panel a preview-size provider. It
 * then binds the content to the cloned job, records the original and dialog job parts with
 * setData, and opens the dialog. On open, the content's root pane is moved into the container's
 * HBox. OK copies the dialog job part into the original with copyTo and then closes, while Cancel
 * only closes.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.IFilterImagePreview;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;

/**
 * Popup container for various filter panels.
 */
public class FilterPanelDialogContainer extends PseudoModalDialog2 {

    public FilterPanelDialogContainer(IContext ctx) {
        super(ctx);
    }

    @FXML public HBox fxHbContainerRoot;

    public static void show(FilterPanelBase fpb, String fxml) {
        IContext ctx = fpb.getContext();
        // fnd container
        final double containerPrefHeight = Math.max(400, (int) (((FxApp) ctx.getApp()).getMainStage().getHeight() - 200));
        String fxmlContainer = AppFace.get().getFxml("FilterPanelDialogContainer", "filterpanels");
        FxRootControl fxrcContainer = FxTools.getInstance(ctx).load(fxmlContainer);
        FilterPanelDialogContainer fpbContainer = (FilterPanelDialogContainer) fxrcContainer.controller;
        FxTools.getInstance(ctx).setAllHeights((Region) fxrcContainer.root, containerPrefHeight);

        // fnd content
        String fxmlContent = AppFace.get().getFxml(fxml, "filterpanels");
        FxRootControl fxrcContent = FxTools.getInstance(ctx).load(fxmlContent);
        FilterPanelBase contentController = (FilterPanelBase) fxrcContent.controller;
        contentController.setFiltPreviewGetter(new IFilterImagePreview() {

            @Override
            public int getFilterPreviewImageFitHeight() {
                // Gives a preview height 150 less than the container height, fixed when show runs;
                // a 700-high container gives 550.
                return (int) (containerPrefHeight - 150);
            }

            @Override
            public int getFilterPreviewImageFitWidth() {
                // Computed on each call from the current stage width times the dialog's width
                // fraction, minus 100, with a floor of 400. This lets the preview width follow
                // stage resizes, unlike the height.
                return Math.max(400, (int) (((FxApp) ctx.getApp()).getMainStage().getWidth() * PseudoModalDialog.DEFAULT_WIDTH_FRACTION - 100));
            }
        });
        contentController.setParent(fpb.getParent());
        // Binds the content panel to the clone. commit is the only place this class writes the
        // original job part.
        Job jobclone = (Job) fpb.getJobModel().clone();
        contentController.setModel(jobclone, jobclone.getJobParts());

        // create 2x jobparts (current and new)
        JobPart originalJobPart = fpb.getJobPart();
        JobPart tempJobPart = contentController.getJobPart();

        // show popup
        fpbContainer.setData(contentController, originalJobPart, tempJobPart);
        // The dialog title is the text of the content panel's fxChkFix checkbox. The preview is
        // drawn after the dialog is shown.
        fpbContainer.show(fxrcContainer, contentController.fxChkFix.getText(), true);
        contentController.updatePreviewWithCurrentFrame();
    }
    /**
     * Set by setData, which show calls before the dialog opens. doWhenDialogOpen and commit read
     * these fields.
     */
    FilterPanelBase filterPanel = null;
    private JobPart originalJp;
    private JobPart tempJp;

    public void setData(FilterPanelBase fpb, JobPart originalJobPart, JobPart tempJobPart) {
        filterPanel = fpb;
        originalJp = originalJobPart;
        tempJp = tempJobPart;
    }

    /**
     * Copies from the dialog's job part to the original, not the other way around.
     */
    protected void commit() {
        // copy data from temp jp to orig jp
        tempJp.copyTo(originalJp);
    }

    @Override
    protected void doWhenDialogOpen() {
        // Moves the content panel's root pane into this dialog's HBox. Unbounded max sizes let it
        // fill the container in both directions.
        AnchorPane r = filterPanel.fxApRoot;
        fxHbContainerRoot.getChildren().add(r);
        HBox.setHgrow(r, Priority.ALWAYS);
        r.setMaxHeight(java.lang.Double.MAX_VALUE);
        r.setMaxWidth(java.lang.Double.MAX_VALUE);

    }

    @FXML
    public void fxHandleBtnCancel() {
        // Closes without commit, so the original job part keeps its values.
        close();
    }

    @FXML
    public void fxHandleBtnOk() {
        commit();
        close();
    }

}
