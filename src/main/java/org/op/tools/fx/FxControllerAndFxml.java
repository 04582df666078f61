/*
 * Immutable pair of a controller class name and FXML text; the bytes are encoded once, with the
 * platform default charset.
 */
package org.op.tools.fx;

class FxControllerAndFxml {
	final String controllerClass;
	final String cleanFxml;
	final byte[] cleanFxmlBytes;

	FxControllerAndFxml(String controllerCls, String fxml) {
		controllerClass = controllerCls;
		cleanFxml = fxml;
		cleanFxmlBytes = cleanFxml.getBytes();
	}
}
