package org.op.tools.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** Extends the java JFileChooser: appends the extension of the selected filter
 * and asks for confirmation before overwriting an existing file on save.
 */
@Deprecated
public class JFileChooserExt extends JFileChooser {
	private static final long serialVersionUID = 2588842113999059809L;

	@Override
	public void approveSelection() {
		// The extension is added before the existence check, so the check and the overwrite prompt
		// see the final file name.
		File f = fixExtension(getSelectedFile());
		setSelectedFile(f);
		if (f.exists() && getDialogType() == SAVE_DIALOG) {
			int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file",
					JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes approves. No and closing the prompt keep the chooser open so another name can be
			// picked. Cancel closes the chooser without a selection.
			switch (result) {
			case JOptionPane.YES_OPTION:
				super.approveSelection();
				return;
			case JOptionPane.NO_OPTION:
				return;
			case JOptionPane.CANCEL_OPTION:
				cancelSelection();
				return;
			case JOptionPane.CLOSED_OPTION:
				return;
			}
		}
		super.approveSelection();
	}

	private File fixExtension(File selectedFile) {
		String extension = getFileExtensionFromFilter();
		String filePath = selectedFile.getPath();

		// check on existing extension
		if (!filePath.toLowerCase().endsWith(extension)) {
			selectedFile = new File(filePath + extension);
		}

		return selectedFile;
	}

	private String getFileExtensionFromFilter() {
		// The extension runs from the first dot to the last space when that space comes after the
		// dot. For example, "Images .png files" gives ".png" and "Text .txt" gives ".txt".
		String extension = getFileFilter().getDescription();
		int indexofpoint = extension.indexOf('.');
		int indexofspace = extension.lastIndexOf(' ');
		if (indexofpoint >= 0) {
			if (indexofspace > indexofpoint) {
				extension = extension.substring(indexofpoint, indexofspace);
			}
			else {
				extension = extension.substring(indexofpoint);
			}
		}
		else {
			// filter without an extension, e.g. "All Files"
			extension = "";
		}
		return extension;
	}
}
