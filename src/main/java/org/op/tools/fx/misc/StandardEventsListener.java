package org.op.tools.fx.misc;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.util.Duration;

import org.controlsfx.control.RangeSlider;
import org.op.tools.app.IContext;
import org.op.tools.fx.controls.controlsfx.RangeSlider3;

/**
 * Runs a callback whenever the value of one of the given controls changes: sliders
 * (also range sliders), toggle buttons, check boxes, choice and combo boxes, color pickers,
 * spinners and text inputs; other buttons on their action.
 */
public class StandardEventsListener {

	private StandardEventsListener() {
	}

	/**
	 * The callback runs right after each change.
	 */
	public static void initStandardEvents(Node[] controls, Runnable callback) {
		for (Node n : controls)
			addListener(n, callback);
	}

	/**
	 * The callback runs once the controls have not changed for delayMs milliseconds, e.g. after
	 * the user stopped typing.
	 */
	public static void initDelayedEvents(Node[] controls, final Runnable callback, int delayMs, final IContext ctx) {
		final PauseTransition delay = new PauseTransition(Duration.millis(delayMs));
		delay.setOnFinished(e -> {
			try {
				callback.run();
			} catch (Exception ex) {
				ctx.log(ex);
			}
		});
		for (Node n : controls)
			addListener(n, delay::playFromStart);
	}

	private static void addListener(Node n, final Runnable onChange) {
		ChangeListener<Object> l = (observable, oldValue, newValue) -> onChange.run();
		if (n instanceof Slider)
			((Slider) n).valueProperty().addListener(l);
		else if (n instanceof RangeSlider) {
			((RangeSlider) n).lowValueProperty().addListener(l);
			((RangeSlider) n).highValueProperty().addListener(l);
			if (n instanceof RangeSlider3)
				((RangeSlider3) n).midValueProperty().addListener(l);
		} else if (n instanceof CheckBox) {
			((CheckBox) n).selectedProperty().addListener(l);
			((CheckBox) n).indeterminateProperty().addListener(l);
		} else if (n instanceof ToggleButton)
			((ToggleButton) n).selectedProperty().addListener(l);
		else if (n instanceof ChoiceBox)
			((ChoiceBox<?>) n).valueProperty().addListener(l);
		else if (n instanceof ComboBoxBase)
			((ComboBoxBase<?>) n).valueProperty().addListener(l);
		else if (n instanceof Spinner)
			((Spinner<?>) n).valueProperty().addListener(l);
		else if (n instanceof TextInputControl)
			((TextInputControl) n).textProperty().addListener(l);
		else if (n instanceof ButtonBase)
			n.addEventHandler(ActionEvent.ACTION, e -> onChange.run());
	}
}
