package org.op.tools.fx.controls.controlsfx;

import java.net.URL;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;

/**
 * ControlsFX range slider that gives access to its thumbs and range bar and takes its stylesheet
 * from the face (AppFace.getCustomRangeSliderSkin: an absolute class path of a CSS file; null or
 * empty keeps the ControlsFX look).
 * <p>
 * The skin's own mouse handlers of the thumbs are moved to added event handlers, so callers may
 * set onMouseReleased and the like on a thumb without breaking dragging; the skin's handler runs
 * first.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {
	private final IContext ctx;
	private String userAgentStylesheet = null;
	/** The skin whose thumb handlers were moved by keepSkinHandlers. */
	private Object preparedSkin = null;

	public RangeSlider(IContext ctx, double min, double max, double lowValue, double highValue) {
		super(min, max, lowValue, highValue);
		this.ctx = ctx;
	}

	/**
	 * True while the user drags the low or the high thumb.
	 */
	public boolean isAdjusting() {
		return isLowValueChanging() || isHighValueChanging();
	}

	public StackPane getLowThumb() {
		return getSkinPart(".low-thumb");
	}

	public StackPane getHighThumb() {
		return getSkinPart(".high-thumb");
	}

	public StackPane getRangeBar() {
		return getSkinPart(".range-bar");
	}

	/**
	 * The face's stylesheet for this kind of slider; subclasses name another one.
	 */
	protected String getFaceStylesheet() {
		return AppFace.get().getCustomRangeSliderSkin();
	}

	@Override
	public String getUserAgentStylesheet() {
		if (userAgentStylesheet == null) {
			userAgentStylesheet = super.getUserAgentStylesheet();
			try {
				String css = getFaceStylesheet();
				if ((css != null) && (css.length() > 0)) {
					URL url = getClass().getResource(css);
					if (url != null)
						userAgentStylesheet = url.toExternalForm();
					else
						ctx.log("range slider stylesheet not found: " + css);
				}
			} catch (Exception ex) {
				ctx.log(ex);
			}
		}
		return userAgentStylesheet;
	}

	/**
	 * Creates the skin now if the control has none yet, so its parts exist before the slider is
	 * shown.
	 */
	private StackPane getSkinPart(String selector) {
		if (getSkin() == null)
			setSkin(createDefaultSkin());
		if (preparedSkin != getSkin()) {
			preparedSkin = getSkin();
			keepSkinHandlers(lookup(".low-thumb"));
			keepSkinHandlers(lookup(".high-thumb"));
		}
		return (StackPane) lookup(selector);
	}

	private static void keepSkinHandlers(Node thumb) {
		if (thumb == null)
			return;
		EventHandler<? super MouseEvent> h = thumb.getOnMousePressed();
		if (h != null) {
			thumb.addEventHandler(MouseEvent.MOUSE_PRESSED, h);
			thumb.setOnMousePressed(null);
		}
		h = thumb.getOnMouseReleased();
		if (h != null) {
			thumb.addEventHandler(MouseEvent.MOUSE_RELEASED, h);
			thumb.setOnMouseReleased(null);
		}
		h = thumb.getOnMouseDragged();
		if (h != null) {
			thumb.addEventHandler(MouseEvent.MOUSE_DRAGGED, h);
			thumb.setOnMouseDragged(null);
		}
	}
}
