package org.op.video.meta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Writes EXIF metadata into JPG files with Sanselan.
 */
public class SanselanWriter extends ContextOwner {

	public SanselanWriter(IContext ctx) {
		super(ctx);
	}

	/**
	 * Copies the EXIF data of source into the JPG target; the image data of target stays as it is. A source
	 * without JPEG EXIF data leaves target unchanged.
	 * 
	 * @param removeOrientation true to drop the orientation tag, for targets whose pixels are already upright
	 *            (the frames are read with the orientation applied), so viewers do not turn them again
	 */
	public void copyExifMetadata(File source, File target, boolean removeOrientation)
			throws ImageReadException, ImageWriteException, IOException {
		IImageMetadata metadata = Sanselan.getMetadata(source);
		if (!(metadata instanceof JpegImageMetadata)) {
			return;
		}
		TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
		if (exif == null) {
			return;
		}
		TiffOutputSet tos = exif.getOutputSet();
		if (removeOrientation) {
			tos.removeField(ExifTagConstants.EXIF_TAG_ORIENTATION);
		}

		// The rewriter reads target while writing, so the result goes to a temporary file first
		File tmpFile = new File(target.getAbsolutePath() + ".tmp");
		try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(tmpFile.toPath()))) {
			new ExifRewriter().updateExifMetadataLossless(target, os, tos);
		} catch (ImageReadException | ImageWriteException | IOException ex) {
			tmpFile.delete();
			throw ex;
		}
		Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
