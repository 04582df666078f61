/*
 * Frame handler that ignores every frame and the finish call.
 */
package org.op.tools.fx.animate;

import javafx.scene.image.Image;

public class FrameHandlerNull implements IFrameHandler {

	@Override public void handle(Image img) {
		// nothing here
	}

	@Override public void finish() {
	}

}
