/*
 * Post-processes a loaded node tree using three flags fixed at construction. stylize applies them
 * in this order, and does nothing for a null root: uppercase the text of material button classes,
 * give buttons without a preferred width a minimum width, and add ripplers. Each step logs and
 * swallows its own exceptions, so one failing step does not stop the others.
 */
package org.op.tools.fx;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class FxLoadStylizerMaterial extends ContextOwner implements IFxLoadStylizer {

	private static final String NORIPPLER = "norippler";

	private static final double MIN_CTRL_WIDTH = 50;

	/**
	 * CSS selectors used with lookupAll, hence the leading dots.
	 */
	private static final String[] CLASSES_MAKE_UPPERACES = { ".mtl_btn_low", ".mtl_btn_med", ".mtl_btn_high" };
	private static final String[] CLASSES_ADD_RIPPLER = { ".button", ".addrippler" };

	private final boolean upperCase;

	private final boolean addRippler;

	private final boolean minWidth;

	public FxLoadStylizerMaterial(IContext ctx, boolean makeUpperCase, boolean addRippler, boolean makeMinWidth) {
		super(ctx);

		this.upperCase = makeUpperCase;
		this.addRippler = addRippler;
		this.minWidth = makeMinWidth;
	}

	/**
	 * Nodes already styled jfx-button are skipped, as are nodes that opt out with the norippler
	 * style class. An exception for one selector is logged, and the loop continues with the next
	 * selector.
	 */
	@SuppressWarnings("synthetic-access")
	private void addRipplers(Parent p) {

		for (String classRip : CLASSES_ADD_RIPPLER)
			try {

				for (Node n : p.lookupAll(classRip))
					if ((null != n) && !n.getStyleClass().contains("jfx-button")) {

						if (!n.getStyleClass().contains(NORIPPLER)) {
							FxTools.getInstance(getContext()).addJfxRippler(n, getContext());
						}
					}

			} catch (Exception ex) {
				log(ex);
			}
	}

	private void makeButtonMinWidth(Parent p) {
		try {
			for (Node n : p.lookupAll(".button")) {
				if (n instanceof Control) {
					Control ctrl = (Control) n;
					// Only buttons with no preferred width of their own (zero, or negative such as
					// the computed-size marker) get the 50-pixel minimum.
					if (ctrl.getPrefWidth() <= 0)
						ctrl.setMinWidth(MIN_CTRL_WIDTH);
				}
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	@SuppressWarnings("synthetic-access")
	private void makeUpperCase(Parent p) {

		for (String classUpperCase : CLASSES_MAKE_UPPERACES)
			try {
				for (Node n : p.lookupAll(classUpperCase))
					if (n instanceof Labeled) {
						Labeled lb = (Labeled) n;
						// Labels with null text are skipped.
						if (null != lb.getText())
							lb.setText(lb.getText().toUpperCase());
					}
			} catch (Exception ex) {
				log(ex);
			}
	}

	@Override
	public void stylize(Parent p, Object controller) {

		if (null != p) {
			if (upperCase)
				makeUpperCase(p);
			if (minWidth)
				makeButtonMinWidth(p);
			if (addRippler)
				addRipplers(p);
		}
	}
}
