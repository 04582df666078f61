/*
 * Dialog base class that saves its bounds to the UI options store whenever its content pane's
 * ancestors move or resize, and reapplies stored bounds each time it is shown. The option id is
 * built from uiName plus "bounds". Bounds read in the constructor are kept for subclasses to apply
 * through setLoadedBounds.
 */
package org.op.tools.ui;

import java.awt.Rectangle;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;

import javax.swing.JDialog;

import org.op.tools.db.options.UiOptionsStore;

/** Dialog moving itself to the last used location on showing.<br>
 * The position is stored in the application options store.
 */
public abstract class JDialogPositionRestore extends JDialog {
	private static final long serialVersionUID = -1892419909838138094L;
	private Rectangle loadedWindowBounds = null;
	private String uiName;

	public JDialogPositionRestore(String uiName) {
		this.uiName = uiName;
		getContentPane().addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
			@Override
			public void ancestorMoved(HierarchyEvent e) {
				guiWindowMovedOrResized();
			}
			@Override
			public void ancestorResized(HierarchyEvent e) {
				guiWindowMovedOrResized();
			}
		});
		// Read once at construction; later saves do not refresh this field.
		loadedWindowBounds = WindowPositionRestore.loadSavedWindowBounds(getOptionIdSaveBounds());
	}

	private int getOptionIdSaveBounds() {
		return UiOptionsStore.getId(uiName, "bounds");
	}

	private void guiWindowMovedOrResized() {
		WindowPositionRestore.saveWindowBounds(this, getOptionIdSaveBounds());
	}

	/** Apply the window bounds loaded on construction.
	 */
	protected void setLoadedBounds() {
		WindowPositionRestore.setWindowBounds(this, loadedWindowBounds);
	}

	@Override
	public void setVisible(boolean b) {
		// The stored bounds are read again here, not taken from loadedWindowBounds, and applied
		// before super.setVisible so the dialog opens at its last saved place.
		if (b == true) {
			Rectangle r = WindowPositionRestore.loadSavedWindowBounds(getOptionIdSaveBounds());
			WindowPositionRestore.setWindowBounds(this, r);
		}
		super.setVisible(b);
	}
}
