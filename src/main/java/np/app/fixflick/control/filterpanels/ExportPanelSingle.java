/*
 * Export settings for single images: two format toggles, PNG and JPG, plus the shared quality,
 * height and width controls, with all job syncing inherited from the base panel.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;

import org.op.tools.app.IContext;

public class ExportPanelSingle extends ExportPanelBase {

	public static final String FXML="ExportPanelSingle";
	
	@FXML
	public ToggleButton fxTbPng, fxTbJpg;
	
    public ExportPanelSingle(IContext ctx) {
		super(ctx);
	}

	@Override
	protected Control[] getFilterControls() {
		Control[] filterControls=new Control[]{
				sldtxtQuality.fxSlider, fxTxtHeight, fxTxtWidth
		};
		return filterControls;
	}

	
	@Override
	protected void initFormatsMap() {
		// These names are compared with the job codec's display name to pick the toggle to select.
		formatsMap.put(fxTbPng, "PNG");
		formatsMap.put(fxTbJpg, "JPG");
	}

	
}
