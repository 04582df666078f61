/*
 * A list row for one overlay in the overlay filter panel, showing its name, its start and end
 * time, and a thumbnail. The move and remove buttons pass the overlay to the panel, and removal
 * asks for confirmation first. setFiltersPanel must come before showDetails, because the times are
 * computed from the panel's job frame rate.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.filterpanels.FilterPanelOverlays;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class ListWidgetOverlay extends ContextOwner {
	/**
	 * A single text icon, loaded once for the class, shared by every text overlay row.
	 */
	private final static Image IMGTEXT = new Image(AppFace.get().getImageResource("icon-text.png").toExternalForm()); //$NON-NLS-1$

	@FXML
	public HBox	fxRoot;
	@FXML
	public Label		fxLblName;

	@FXML
	public Label		fxLblRemove;
	@FXML
	public Label		fxLblFromTill;
	@FXML
	public ImageView	fxImgThumb;

	OverlayBase			item		= null;
	FilterPanelOverlays	filtPanel	= null;

	public ListWidgetOverlay(IContext ctx) {
		super(ctx);
	}

	@FXML
	public void fxHandleBtnDown() {
		if (item != null && filtPanel != null) {
			filtPanel.moveItemDown(item);
		}
	}

	@FXML
	public void fxHandleBtnUp() {
		if (item != null && filtPanel != null) {
			filtPanel.moveItemUp(item);
		}
	}

	@FXML
	public void fxHandleRemove() {
		if (item != null && filtPanel != null) {
			FxDialogs.getInstance(getContext()).yesNo(JavaApplication.getLabel("cdelpreset2"), JavaApplication.getLabel("cdelpreset2"), new YesNoCancelDialogHandler() {
				@Override
				public void handle(int response) {
					// The overlay is deleted only when the yes/no dialog answers 1.
					if (response == 1) {
						filtPanel.deleteOverlay(item);
					}
				}
			});
		}

	}

	public void setFiltersPanel(FilterPanelOverlays fp) {
		filtPanel = fp;
	}

	public void showDetails(OverlayBase p) {
		item = p;

		try {

			fxLblName.setText(""); //$NON-NLS-1$
			String text = item.getDisplayName();
			fxLblName.setText(text);
			int start = item.getStartFrame();
			// Frames are turned into milliseconds with the job frame rate and truncated by the int
			// cast: frame 50 at 25 fps gives 2000 ms.
			int startms = (int) (start / filtPanel.getJobModel().getVideoInfo().getVideo().getFrameRate() * 1000.0);
			String starttime = new StringTools(getContext()).getMsToTimeStringReadable(startms);
			int end = item.getEndFrame();
			int endms = (int) (end / filtPanel.getJobModel().getVideoInfo().getVideo().getFrameRate() * 1000.0);
			String endtime = new StringTools(getContext()).getMsToTimeStringReadable(endms);
			fxLblFromTill.setText(starttime + " - " + endtime); //$NON-NLS-1$
			if (p instanceof OverlayText) {
				fxImgThumb.setImage(IMGTEXT);
			} else if (p instanceof OverlayImage) {
				OverlayImage img = (OverlayImage) p;
				// Cleared first, so an image overlay without a thumbnail shows no image instead of
				// the previous one.
				fxImgThumb.setImage(null);
				Mat tn = img.getThumbnail();
				if (null != tn) {
					fxImgThumb.setImage(FxCvTools.getInstance(getContext()).getImage(tn));
				}
			}
		} catch (Exception e) {}

	}

}
