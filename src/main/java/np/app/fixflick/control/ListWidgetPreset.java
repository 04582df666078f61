/*
 * A list row for a saved preset. Clicking the name applies the preset to the filter panel of the
 * open editor, the export button writes it out, and removal asks for confirmation, deletes it by
 * name and reloads the list. Hovering the name opens a popover with the preset applied to the
 * player's current frame. setJobsView must be called first, because it creates that popover and
 * its mouse handlers.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetExportImport;

import org.controlsfx.control.PopOver;
import org.op.opencv.CvTools;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class ListWidgetPreset  extends ContextOwner {
	/**
	 * Width and height, in pixels, of the frame fetched for the hover preview and of the rendered
	 * preview.
	 */
	private static final int	PREFWIDTH	= 200;

	@FXML
	public HBox		fxRoot;
	@FXML
	public Label	fxLblName;
	@FXML
	public Button	fxBtnExport;
	
	@FXML
	public Button	fxBtnDelete;
	Preset			item				= null;
	JobsViewAdvanced	advancedView		= null;
	private PopOverTooltipTextAndImage popPreview;

	public ListWidgetPreset(IContext ctx) {
		super(ctx);
	}

	@FXML
	public void fxHandleExport() {
		if (item != null) {
			new PresetExportImport(getContext()).exportPreset(item);
		}
	}
	
	@FXML
	public void fxHandleName() {
		try {
			if (item != null && advancedView != null) {
				advancedView.getOpenEditor().getFiltersPanel().applyPreset(item);
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	@FXML
	public void fxHandleRemove() {
		if (item != null && advancedView != null) {
			FxDialogs.getInstance(getContext()).yesNo(JavaApplication.getLabel("cdelpreset1"), JavaApplication.getLabel("cdelpreset2"), new YesNoCancelDialogHandler() {
				@Override
				public void handle(int response) {
					if (response == 1) {
						// The preset is deleted by name, then the list is reloaded, so this row
						// goes away.
						new PresetWriter(getContext()).deletePreset(item.getName());
						advancedView.loadPresetList();
					}
				}
			});
		}
	}

	private void initPopup() {
		popPreview = new PopOverTooltipTextAndImage(getContext(),fxLblName, PopOver.ArrowLocation.LEFT_CENTER);
		// The preview is rendered just before each showing, so it follows the frame the player is
		// on at that moment.
		popPreview.setRunBeforeShow(new Runnable() {

			@Override
			public void run() {
				updatePreviewBeforeShowing();
			}
		});

		EventHandler<MouseEvent> mouseEnteredHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				try {

					popPreview.setNodeToPressWhenClosing(fxLblName);
					popPreview.handleMouseEntered();
				} catch (Exception e) {}
			}
		};
		fxLblName.setOnMouseEntered(mouseEnteredHandler);

		EventHandler<MouseEvent> mouseExitHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				popPreview.handleMouseExited();
			}
		};
		fxLblName.setOnMouseExited(mouseExitHandler);
	}

	public void setJobsView(JobsViewAdvanced jva) {
		this.advancedView = jva;
		// Each call builds a new popover and replaces both mouse handlers on the name label.
		initPopup();
	}

	public void showDetails(Preset p) {
		item = p;

		try {
			fxLblName.setText(""); //$NON-NLS-1$
			fxLblName.setText(item.getName());
		} catch (Exception e) {}

	}
	private void updatePreviewBeforeShowing() {
		try {
			popPreview.setText(item.getName());
			Image2Process i2p = advancedView.getOpenEditor().getPlayer().getCurrentImage(PREFWIDTH);
			
			PresetPreview pp = new PresetPreview();
			// The preset's filters run on the current frame to give a Mat.
			Mat filtered = pp.getPresetPreview(item, i2p, PREFWIDTH, PREFWIDTH, false);
			popPreview.setImage(FxCvTools.getInstance(getContext()).getImage(filtered));
			// The Mat is converted to an FX image before it is released, so the popover keeps a
			// usable copy.
			CvTools.getInstance(getContext()).release(filtered);
		} catch (Exception e) {}

	}
}
