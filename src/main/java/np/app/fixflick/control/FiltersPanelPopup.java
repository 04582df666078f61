/*
 * Pseudo-modal dialog that shows a FiltersPanelCutSection for one cut section at the right edge,
 * over a transparent overlay. show loads the dialog FXML, stores the section and editor through
 * setData, and opens it. When the dialog opens, doWhenDialogOpen loads the inner panel and wires
 * it to the stored data. The OK button only closes the dialog.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.CutSection;

public class FiltersPanelPopup extends PseudoModalDialog2 {
	
	private static final String CSS_OVERLAY_SHOW = "-fx-background-color: transparent;";

	/**
	 * A null editor or section returns without showing anything. Load and show exceptions are
	 * logged through the editor's context rather than thrown.
	 */
	public static void show(CutSection csm, VideoEditor ve) {
		if (ve == null)
			return;
		IContext ctx = ve.getContext();
		try {
			if (csm == null)
				return;
			FxRootControl fxrc = FxTools.getInstance(ctx).load(AppFace.get().getFxml("FiltersPanelPopup"));
			FiltersPanelPopup ed = (FiltersPanelPopup) fxrc.controller;
			ed.setData(csm, ve);
			
			ed.show(fxrc, JavaApplication.getLabel("csect"), false);
		
		} catch (Exception ex) {
			ctx.log(ex);
		}
	}
	
	@FXML
	public HBox fxContainer;
	@FXML
	public Button fxBtnOk;


	
	private CutSection cutSectModel= null;
	VideoEditor editor = null;

	public FiltersPanelPopup(IContext ctx) {
		super(ctx);
	}
	
	@Override
	protected void doWhenDialogOpen() {
		
	
		loadFiltersPanel(this.editor);
		
	}

	
	@FXML
	public void fxHandleBtnOk(){
		close();
	}
	@Override
	public Pos getAlignOverride() {
		return Pos.CENTER_RIGHT;
	}
	@Override
	public String getOverlayCssOverride() {
		return CSS_OVERLAY_SHOW;
	}

	@Override
	protected boolean isResizeWithStage() {
		return false;
	}
	
	@Override
	protected boolean isShowCloseButton() {
		return false;
	}

	/**
	 * The editor and cut section are set before setJob, because setJob binds the sub-panels to
	 * getJobParts, which reads the cut section.
	 */
	private void loadFiltersPanel(VideoEditor editor){
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("FiltersPanelCutSection"));
		FiltersPanelCutSection fpcs = (FiltersPanelCutSection) fxrc.controller;
		fpcs.setEditor(editor);
		fpcs.setCutSection(this.cutSectModel);
		fxContainer.getChildren().add((Node) fxrc.root);

		fpcs.setJob(this.cutSectModel.getJob());
		
	}
	
	private void setData(CutSection cutSectModel, VideoEditor editor){
		this.cutSectModel = cutSectModel;
		this.editor = editor;
	}
	
}
