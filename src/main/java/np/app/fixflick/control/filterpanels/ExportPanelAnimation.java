/*
 * Export settings for animated output: six format toggles map to codec display names, and a
 * frame-rate field is added to the quality, height and width controls the base panel handles. Each
 * sync method runs the base version first and then handles the frame rate.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;

public class ExportPanelAnimation extends ExportPanelBase {

	public static final String FXML="ExportPanelAnimation";
	
	@FXML
	public ToggleButton fxTbPngs, fxTbJpgs, fxTbApng, fxTbGif, fxTbMp4, fxTbWebm;
	
	@FXML
	public TextField fxTxtFps;
	
    public ExportPanelAnimation(IContext ctx) {
		super(ctx);
	}

	@Override
	protected Control[] getFilterControls() {
		Control[] filterControls=new Control[]{
				sldtxtQuality.fxSlider, fxTxtHeight, fxTxtWidth, fxTxtFps
		};
		return filterControls;
	}

	@Override
	protected void initFormatsMap() {
		// These strings must equal codec display names exactly, because the base panel compares
		// them with the current codec's display name and passes them to OutputCodec.getCodec.
		formatsMap.put(fxTbPngs, "PNGs");
		formatsMap.put(fxTbJpgs, "JPGs");
		formatsMap.put(fxTbApng, "APNG");
		formatsMap.put(fxTbGif, "GIF");
		formatsMap.put(fxTbMp4, "MP4 (H.264 - animation)");
		formatsMap.put(fxTbWebm, "WebM (+alpha)");
	}

	@Override
	protected void updateJobFromUi() {
		super.updateJobFromUi();
		double fps=new StringTools(getContext()).parseDouble(fxTxtFps.getText());
		// Only a positive rate is stored, so text such as "0" or "-5" leaves the job's earlier
		// frame rate in place.
		if(fps>0) editor.getJob().getOutputSettings().setOutFps(fps);
	}
	
	@Override
	protected void updateUiFromJob() {
		super.updateUiFromJob();
		// The rate is turned into text with 2 as the second argument and written through a helper
		// that keeps the caret, so a re-sync while the user types does not move the cursor.
		String fpsstr=new StringTools(getContext()).toString(editor.getJob().getOutputSettings().getOutFps(), 2);
		FxTools.getInstance(getContext()).updateTextFieldKeepingCaret(fxTxtFps, fpsstr);
	}
	
}
