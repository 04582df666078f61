package org.op.tools.web;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.op.tools.app.IContext;

/**
 * Turns downloaded image bytes into an image.
 */
public class ImageByteArray {

	/**
	 * Decodes the bytes on the AWT event thread (waiting for it if called from another thread).
	 *
	 * @return the image, or null if the bytes are no readable image
	 */
	public static BufferedImage getImageAwtUiThread(IContext ctx, final byte[] bytes) throws Exception {
		final AtomicReference<BufferedImage> result = new AtomicReference<>();
		Runnable decode = new Runnable() {
			@Override
			public void run() {
				try {
					result.set(ImageIO.read(new ByteArrayInputStream(bytes)));
				} catch (Exception ex) {
					ctx.log(ex);
				}
			}
		};
		if (EventQueue.isDispatchThread()) {
			decode.run();
		} else {
			EventQueue.invokeAndWait(decode);
		}
		return result.get();
	}
}
