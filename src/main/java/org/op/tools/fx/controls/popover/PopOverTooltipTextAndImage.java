/*
 * Tooltip showing a text label above an image, with a loading label between them while no image is
 * set.
 */
package org.op.tools.fx.controls.popover;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;

public class PopOverTooltipTextAndImage extends PopOverTooltip {
	/**
	 * These fields have no initializers because getPopOverNode fills them during superclass
	 * construction, and initializers would reset them afterwards.
	 */
	VBox fxContainer;
	Label fxLabel;
	ImageView fxImage;
	Label fxLabelLoading;

	public PopOverTooltipTextAndImage(IContext ctx, Node parent, PopOver.ArrowLocation arrowLoc) {
		super(ctx, parent, arrowLoc);
	}

	@Override
	protected Node getPopOverNode() {
		if (fxContainer == null) {
			fxContainer = new VBox();
			fxContainer.setSpacing(6);
			fxLabel = new Label();
			fxImage = new ImageView();
			fxLabelLoading = new Label(JavaApplication.getLabel("generatepreview"));
			HBox box = new HBox();
			box.getChildren().add(fxImage);
			box.setAlignment(Pos.CENTER);
			fxContainer.getChildren().add(fxLabel);
			fxContainer.getChildren().add(fxLabelLoading);
			fxContainer.getChildren().add(box);
		}
		return fxContainer;
	}

	/**
	 * Call only after construction, since it reads fxImage and fxContainer. A null image puts the
	 * loading label back at index 1, between the text label and the image box, unless it is
	 * already there; a non-null image removes it.
	 */
	public void setImage(Image img) {
		fxImage.setImage(img);
		if (img == null)
			if (!fxContainer.getChildren().contains(fxLabelLoading))
				fxContainer.getChildren().add(1, fxLabelLoading);
			else
				;
		else
			fxContainer.getChildren().remove(fxLabelLoading);
	}

	@Override
	public void setText(String txt) {
		if (null != fxLabel)
			fxLabel.setText(txt);
	}
}
