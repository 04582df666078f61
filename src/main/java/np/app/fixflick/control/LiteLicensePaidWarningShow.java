/*
 * Shows or hides a warning panel at the top of a parent pane, based on the app's license level and
 * on whether the job uses paid features. setJob loads the panel once. It then registers a single
 * observer on the options store and on the job's data-changed and data-reset events, and that
 * observer re-runs the show/hide check. showHideLiteLicense does nothing until both the panel and
 * the parent pane exist. If setParentPane is called after setJob, the panel therefore stays hidden
 * until one of the observed events fires.
 */
package np.app.fixflick.control;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.LiteLicensePaidPanel;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.JobLiteLicenseChecker;

public class LiteLicensePaidWarningShow extends ContextOwner {

    LiteLicensePaidPanel liteLicensePanel = null;
    Region liteLicensePanelRoot = null;
    private Pane parentPane = null;
    private Job job = null;

    public LiteLicensePaidWarningShow(IContext ctx) {
	super(ctx);
    }

    private void initLiteLicense(Job jm) {
	// The null check on liteLicensePanel means the FXML load and the observer registration happen
	// at most once per instance. If the checker does not report key dependence, no panel is ever
	// created.
	if (jm != null && JobLiteLicenseChecker.getInstance(getContext()).isKeyDependent()
		&& null == liteLicensePanel) {
	    // A single observer is shared by all three event sources, so every change re-evaluates
	    // visibility through the same path.
	    final Delegs.VoidObserver voidobs = new Delegs.VoidObserver() {
		@Override
		public void invoke() {
		    showHideLiteLicense();
		}
	    };
	    FxRootControl fxrc = FxTools.getInstance(getContext()).load(
		    AppFace.get().getFxml("LiteLicensePaidPanel", "filterpanels"));
	    liteLicensePanel = (LiteLicensePaidPanel) fxrc.controller;
	    liteLicensePanelRoot = (Region) fxrc.root;
	    AppOptionsStore.getInstance(getContext()).addObserver(0, voidobs);
	    jm.observersDataChanged.add(voidobs);
	    jm.observersDataReset.add(voidobs);
	    liteLicensePanel.setJob(jm);
	    showHideLiteLicense();
	}
    }

    public void setJob(Job j) {
	job = j;
	initLiteLicense(job);
    }

    public void setParentPane(Pane pp) {
	parentPane = pp;
    }

    private void showHideLiteLicense() {
	if (null != liteLicensePanel && null != parentPane) {
	    boolean isLiteLicense = getContext().getApp().getLicenseLevel() == 2;
	    boolean hasPaidFeatures = JobLiteLicenseChecker.getInstance(getContext())
		    .hasPaidFeatureWithLiteLicense(job);
	    // Visibility is not stored separately: the panel counts as shown whenever its root is
	    // attached to some parent.
	    boolean isPanelVisible = liteLicensePanelRoot.getParent() != null;

	    // Example: level 2, paid features present and the root detached inserts it as the first
	    // child of parentPane. Later, dropping the paid features or changing the level removes it
	    // again.
	    if (!isPanelVisible && isLiteLicense && hasPaidFeatures) {
		FxAnimations.addAnimated(parentPane.getChildren(), 0, liteLicensePanelRoot, 170);
		// Letting the root grow vertically assumes parentPane is a VBox; in other pane types this
		// constraint has no effect.
		VBox.setVgrow(liteLicensePanelRoot, Priority.ALWAYS);
	    } else if (isPanelVisible && (!isLiteLicense || !hasPaidFeatures)) {
		FxAnimations.removeAnimated(liteLicensePanelRoot);
	    }
	}
    }

}
