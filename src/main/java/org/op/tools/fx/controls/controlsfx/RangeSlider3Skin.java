package org.op.tools.fx.controls.controlsfx;

import impl.org.controlsfx.skin.RangeSliderSkin;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * The ControlsFX range slider skin plus the middle thumb of a RangeSlider3. The middle thumb is
 * placed on the line through the low and the high thumb, so it uses the same value-to-pixel
 * mapping as they do.
 */
class RangeSlider3Skin extends RangeSliderSkin {
	private final RangeSlider3 slider;
	private final StackPane midThumb = new StackPane();
	/** From the last layout: the value refValue lies at thumb position refPos; pixels per value. */
	private double refValue = 0;
	private double refPos = 0;
	private double pixelsPerValue = 0;

	RangeSlider3Skin(RangeSlider3 slider) {
		super(slider);
		this.slider = slider;
		midThumb.getStyleClass().setAll("low-thumb", "mid-thumb");
		midThumb.setFocusTraversable(false);
		getChildren().add(midThumb);

		midThumb.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			slider.setMidValue(toValue(e));
			e.consume();
		});
		midThumb.addEventHandler(MouseEvent.MOUSE_PRESSED, MouseEvent::consume);
		midThumb.addEventHandler(MouseEvent.MOUSE_RELEASED, MouseEvent::consume);

		slider.midValueProperty().addListener(o -> slider.requestLayout());
		slider.minProperty().addListener(o -> slider.requestLayout());
		slider.maxProperty().addListener(o -> slider.requestLayout());
	}

	private boolean isHorizontal() {
		return slider.getOrientation() != Orientation.VERTICAL;
	}

	/**
	 * The value at the mouse position, snapped to ticks if the slider snaps.
	 */
	private double toValue(MouseEvent e) {
		Point2D p = slider.sceneToLocal(e.getSceneX(), e.getSceneY());
		double pos = isHorizontal() ? p.getX() - midThumb.getWidth() / 2 : p.getY() - midThumb.getHeight() / 2;
		double v = (pixelsPerValue == 0) ? refValue : refValue + (pos - refPos) / pixelsPerValue;
		double min = slider.getMin();
		if (slider.isSnapToTicks()) {
			double unit = slider.getMajorTickUnit() / (Math.max(0, slider.getMinorTickCount()) + 1);
			if (unit > 0)
				v = min + Math.round((v - min) / unit) * unit;
		}
		return Math.max(min, Math.min(slider.getMax(), v));
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		super.layoutChildren(x, y, w, h);
		double tw = midThumb.prefWidth(-1);
		double th = midThumb.prefHeight(-1);
		midThumb.resize(tw, th);
		Node low = null, high = null;
		for (Node n : getChildren()) {
			if ((low == null) && (n != midThumb) && n.getStyleClass().contains("low-thumb"))
				low = n;
			if ((high == null) && n.getStyleClass().contains("high-thumb"))
				high = n;
		}
		if ((low == null) || (high == null))
			return;

		boolean horizontal = isHorizontal();
		double lowPos = horizontal ? low.getLayoutX() : low.getLayoutY();
		double highPos = horizontal ? high.getLayoutX() : high.getLayoutY();
		double range = slider.getMax() - slider.getMin();
		refValue = slider.getLowValue();
		refPos = lowPos;
		if (slider.getHighValue() > slider.getLowValue())
			pixelsPerValue = (highPos - lowPos) / (slider.getHighValue() - slider.getLowValue());
		else if (range > 0)
			pixelsPerValue = horizontal ? (w - tw) / range : -(h - th) / range;
		else
			pixelsPerValue = 0;

		double midPos = refPos + (slider.getMidValue() - refValue) * pixelsPerValue;
		if (horizontal)
			midThumb.relocate(midPos, low.getLayoutY());
		else
			midThumb.relocate(low.getLayoutX(), midPos);
	}
}
