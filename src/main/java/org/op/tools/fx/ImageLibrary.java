package org.op.tools.fx;

import java.net.URL;

import javafx.scene.image.Image;

/**
 * Shared images of the tools, read once from the class path. An image whose file is missing is
 * null.
 */
public class ImageLibrary {
	public static final Image IMG_LOGO_ANDROID = load("/images/logo_android.png");
	public static final Image IMG_LOGO_CHROME = load("/images/logo_chrome.png");
	public static final Image IMG_LOGO_EDGE = load("/images/logo_edge.png");
	public static final Image IMG_LOGO_FIREFOX = load("/images/logo_firefox.png");
	public static final Image IMG_LOGO_INTERNETEXPLORER = load("/images/logo_internetexplorer.png");
	public static final Image IMG_LOGO_OPERA = load("/images/logo_opera.png");
	public static final Image IMG_LOGO_SAFARI = load("/images/logo_safari.png");

	private static Image load(String resource) {
		URL url = ImageLibrary.class.getResource(resource);
		return (url == null) ? null : new Image(url.toExternalForm());
	}
}
