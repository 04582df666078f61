/*
 * Subclass of DefaultTableColumnModel that adds no members and keeps its behaviour.
 */
package org.op.tools.ui;

import javax.swing.table.DefaultTableColumnModel;

public class SafeDefaultTableColumnModel extends DefaultTableColumnModel {
	private static final long serialVersionUID = 43523484150017204L;
}
