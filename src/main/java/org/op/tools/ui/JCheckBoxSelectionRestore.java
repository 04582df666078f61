package org.op.tools.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.op.tools.app.ContextFactory;
import org.op.tools.db.options.UiOptionsStore;

/** Checkbox remembering its selection.<br>
 * The selection is stored in the application options store.
 */
public class JCheckBoxSelectionRestore extends JCheckBox {
	private static final long serialVersionUID = -1226410776778367046L;
	/**
	 * A value of -1 means not connected. Changes are not saved until connectToUiOption sets a
	 * valid id.
	 */
	private int appOptionId = -1;

	public JCheckBoxSelectionRestore(String string) {
		super(string);
	}

	/**
	 * The stored selection is loaded before the listener is added, so restoring it does not write
	 * the value straight back to the store.
	 */
	public void connectToUiOption(String compName) {
		appOptionId = UiOptionsStore.getId(compName, "selected");
		loadSelection();

		// add listener
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				guiChkSelectionChanged();
			}
		});
	}

	private void guiChkSelectionChanged() {
		// only save when connected to a valid option
		if (appOptionId >= 0) {
			// save the selection
			boolean sel = isSelected();
			UiOptionsStore.getInstance(ContextFactory.getRoot()).setOption(appOptionId, sel);
		}
	}

	private void loadSelection() {
		// load selection
		String appOpt = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOption(appOptionId);
		// A missing or empty stored value keeps the checkbox's initial state.
		if (appOpt != null && appOpt.length() > 0) {
			boolean sel = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOptionBool(appOptionId);
			setSelected(sel);
		}
	}
}
