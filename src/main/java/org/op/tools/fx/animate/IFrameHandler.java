package org.op.tools.fx.animate;

import javafx.scene.image.Image;

/**
 * Receives one snapshot per animation pulse, then finish once when the animation ends.
 */
public interface IFrameHandler {
	
	public void handle(Image img);
	
	public void finish();
}
