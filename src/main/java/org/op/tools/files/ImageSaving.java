/*
 * Writes an image with ImageIO, taking the format from the text after the file name's last dot,
 * such as "png".
 */
package org.op.tools.files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageSaving {
	// saves buffered image to a file
	public static void SaveImage(BufferedImage img, String filename) throws IOException {
		int dotPos = filename.lastIndexOf('.');
		String format = filename.substring(dotPos + 1);
		File outputFile = new File(filename);
		ImageIO.write(img, format, outputFile);
	}
}
