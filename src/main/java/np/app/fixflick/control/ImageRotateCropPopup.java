/*
 * Hosts the rotate/crop editor inside a popover. setImage loads the "ImageRotateCrop" FXML, passes
 * the image to its controller and makes that root the only child of fxContainer. The popover code
 * reads the arrow placement and buttons from this object through IPopOverCloseable. On close, the
 * image's job is flagged as changed, and the angle is copied to the separately passed job when the
 * image and its job hold the same parts object.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

public class ImageRotateCropPopup extends ContextOwner implements IPopOverCloseable {

	@FXML
	public HBox fxContainer;
	
	@FXML
	public Button fxBtnClose;
	
	Image2Process i2p = null;
	Job job = null;
	
	public ImageRotateCropPopup(IContext ctx) {
		super(ctx);
	}

	@Override
	public void closePopOver() {
		if (i2p != null) {
			i2p.getJob().changed(true);
			
			// when the image shares the job's parts, copy the angle back to the job
			if (i2p.getJobParts() == i2p.getJob().getJobParts() && job != null) {
				job.getJobParts().getRotateCrop().setAngle(i2p.getJobParts().getRotateCrop().getAngle());
			}
		}
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return arrowLoc;
	}

	@Override
	public Button getCancelButton() {
		// No cancel button is offered; fxBtnClose is the only button handed to the popover.
		return null;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}

	@Override
	public boolean isNoArrow() {
		// The arrow is hidden only for LEFT_CENTER; every other location keeps it.
		return arrowLoc == PopOver.ArrowLocation.LEFT_CENTER;
	}
	
	/**
	 * Defaults to RIGHT_CENTER, so the arrow shows unless setArrowLoc changes it.
	 */
	private PopOver.ArrowLocation arrowLoc = PopOver.ArrowLocation.RIGHT_CENTER;

	public void setArrowLoc(PopOver.ArrowLocation arrowLoc) {
		this.arrowLoc = arrowLoc;
	}
	
	
	/**
	 * Needs fxContainer to be injected already. Calling it again replaces the previous editor
	 * instead of adding a second one.
	 */
	public void setImage(Image2Process currentImage, Job jm) {
		this.job = jm;
		this.i2p = currentImage;
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ImageRotateCrop"));
		ImageRotateCrop irc = (ImageRotateCrop)fxrc.controller;
		irc.setImage(currentImage);
		fxContainer.getChildren().clear();
		fxContainer.getChildren().add((Node)fxrc.root);
	}

	
}
