package org.op.tools.app;

/**
 * Gives the localized text for a label id.
 */
public interface ILabelProvider {

	/**
	 * @return the text, or null if the id is unknown
	 */
	public String getLabel(String id);
}
