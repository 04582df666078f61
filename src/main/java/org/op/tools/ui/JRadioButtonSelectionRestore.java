package org.op.tools.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

import org.op.tools.app.ContextFactory;
import org.op.tools.db.options.UiOptionsStore;

/** Radiobutton remembering its selection.<br>
 * The selection is stored in the application options store.
 */
public class JRadioButtonSelectionRestore extends JRadioButton {
	private static final long serialVersionUID = -1226410776778367046L;
	private int appOptionId = -1;

	public JRadioButtonSelectionRestore(String string) {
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

	/**
	 * In a button group, deselecting this button also fires an item event, so every button keeps
	 * its own stored state up to date.
	 */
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
		// A missing or empty stored value keeps the button's initial state.
		if (appOpt != null && appOpt.length() > 0) {
			boolean sel = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOptionBool(appOptionId);
			setSelected(sel);
		}
	}
}
