package org.op.tools.fx.controls;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An ImageView that its parent can resize: the image is fitted into the given size with its
 * aspect ratio kept, and its preferred size is the image size.
 */
public class WrappedImageView extends ImageView {

	public WrappedImageView() {
		setPreserveRatio(true);
		setSmooth(true);
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public double minWidth(double height) {
		return 0;
	}

	@Override
	public double minHeight(double width) {
		return 0;
	}

	@Override
	public double prefWidth(double height) {
		Image img = getImage();
		return (img == null) ? minWidth(height) : img.getWidth();
	}

	@Override
	public double prefHeight(double width) {
		Image img = getImage();
		return (img == null) ? minHeight(width) : img.getHeight();
	}

	@Override
	public double maxWidth(double height) {
		return Double.MAX_VALUE;
	}

	@Override
	public double maxHeight(double width) {
		return Double.MAX_VALUE;
	}

	@Override
	public void resize(double width, double height) {
		setFitWidth(width);
		setFitHeight(height);
	}
}
