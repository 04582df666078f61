package np.app.fixflick.control;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * The root pane of the HTML5 edition: the Ec pane with the HTML5 options, whose export writes one
 * file per ticked format and the page that shows them.
 */
public class RootPaneH5 extends RootPaneEcV2 {

	@FXML
	public VBox fxVbHtml5;

	private Html5Pane html5Pane;

	public RootPaneH5(IContext ctx) {
		super(ctx);
	}

	@FXML
	@Override
	public void fxHandleBtnExport() {
		if (getActiveEditor() != null) {
			html5Pane.setJob(getActiveEditor().getJob());
			html5Pane.setCodecs();
			export(Arrays.asList(getActiveEditor().getJob()), new ExportPaneJobProcessor(getContext()) {
				@Override
				protected void initExportProgressDialog(ExportProgressDialog epd) {
					html5Pane.setPostProcessor(epd);
				}
			});
		}
	}

	@FXML
	@Override
	public void initialize() {
		super.initialize();
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("Html5Pane"));
		html5Pane = (Html5Pane) fxrc.controller;
		fxVbHtml5.getChildren().add(fxrc.root);
		html5Pane.showBrowserCompatibility();
	}
}
