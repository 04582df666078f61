package org.op.tools.fx.controls;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.TwoValuesStrDbl;
import org.op.tools.misc.TwoValuesStrStr;

//* Create an empty textfield, then some buttons
//* they overwrite the text of the textfield
//
//create(HBox parent, final TwoValuesStrStr[] vals) for simple texts
//create(HBox parent, final TwoValuesStrDbl[] vals) for doubles
//
//the dbl overwrites the textfield text with the number taken from the button, rounded to 2 decimals
//button layout follows the HBox layout

/**
 * textfield with buttons that set its text
 */
public class TextFieldWithButtons extends ContextOwner {

	final String buttonStyle;

	public TextFieldWithButtons(final IContext ctx, final String buttonStyle) {
		super(ctx);
		this.buttonStyle=buttonStyle;
	}
	
	/**
	 * Adds the text field first, then one button per entry. Each button writes its number into the
	 * field, formatted with two decimals.
	 */
	public TextField create(final HBox parent, final TwoValuesStrDbl[] vals) {		
		final TextField tf = new TextField("");
		tf.setFocusTraversable(false);

		parent.getChildren().add(tf);
		for (final TwoValuesStrDbl ts :vals) {
			final Button b = createButton(ts, tf);
			b.setFocusTraversable(false);
			b.setStyle(buttonStyle);
			// A max width of 1000 plus Hgrow ALWAYS lets the buttons share the spare row width,
			// each capped at 1000 px.
			b.setMaxWidth(1000);
			b.setMaxHeight(50);

			HBox.setHgrow(b, Priority.ALWAYS);
			parent.getChildren().add(b);
			
			FxTools.getInstance(getContext()).stylize(b,null);
		}
		
		return tf;
	}		
	
	/**
	 * Unlike the double variant, these buttons stay focus traversable and get no height cap and no
	 * stylize call.
	 */
	public TextField create(final HBox parent, final TwoValuesStrStr[] vals) {		
		final TextField tf = new TextField("");

		parent.getChildren().add(tf);
		for (final TwoValuesStrStr ts :vals) {
			final Button b = createButton(ts, tf);
			b.setStyle(buttonStyle);
			b.setMaxWidth(1000);
			HBox.setHgrow(b, Priority.ALWAYS);
			parent.getChildren().add(b);
		}
		
		return tf;
	}	
	
	
	private Button createButton(final TwoValuesStrDbl ts, final TextField tf) {
		final Button b=new Button(ts.str);
		b.onActionProperty().set(new EventHandler<ActionEvent>(){
			@Override public void handle(ActionEvent event) {
				// The text is formatted on every click with the current context, so a value of 2.5
				// is written with two decimals.
				tf.setText(new StringTools(getContext()).toString(ts.dbl,2));
			}});
		
		return b;
	}
	
	private Button createButton(final TwoValuesStrStr ts, final TextField tf) {
		final Button b=new Button(ts.str1);
		b.onActionProperty().set(new EventHandler<ActionEvent>(){
			@Override public void handle(ActionEvent event) {
				tf.setText(ts.str2);
			}});
		
		return b;
	}

}
