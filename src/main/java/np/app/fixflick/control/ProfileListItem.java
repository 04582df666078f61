package np.app.fixflick.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of a check box list in Settings: a name (the cell's text) and whether it is on.
 */
public class ProfileListItem {

	private final String name;
	private final BooleanProperty on = new SimpleBooleanProperty(false);

	public ProfileListItem(String name, boolean on) {
		this.name = name;
		this.on.set(on);
	}

	/** Bound to the cell's check box. */
	public BooleanProperty onProperty() {
		return on;
	}

	/** CheckBoxListCell shows this text. */
	@Override
	public String toString() {
		return name;
	}
}
