package org.op.tools.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import org.op.tools.app.ContextFactory;
import org.op.tools.db.options.UiOptionsStore;

/** Combobox remembering the selected item.<br>
 * The selected index is stored in the application options store.
 */
public class JComboBoxSelectionRestore extends JComboBox {
	private static final long serialVersionUID = 125449987885286894L;
	private int appOptionId = -1;

	/**
	 * Add the items before connecting. The stored index is applied only if it falls within the
	 * current items.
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
			int sel = getSelectedIndex();
			UiOptionsStore.getInstance(ContextFactory.getRoot()).setOption(appOptionId, sel);
		}
	}

	private void loadSelection() {
		// load selection
		String appOpt = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOption(appOptionId);
		if (appOpt != null && appOpt.length() > 0) {
			int sel = UiOptionsStore.getInstance(ContextFactory.getRoot()).getOptionAsInt(appOptionId);
			// A stored index out of range is ignored, for example 5 when there are 3 items.
			if (sel >= 0 && sel < getItemCount()) {
				setSelectedIndex(sel);
			}
		}
	}
}
