package org.op.video.meta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.jpeg.iptc.IPTCConstants;
import org.apache.sanselan.formats.jpeg.iptc.IPTCRecord;
import org.apache.sanselan.formats.jpeg.iptc.IPTCType;
import org.apache.sanselan.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.sanselan.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.files.FileTools;
import org.op.tools.web.HtmlTools;
import org.op.video.job.codec.OutputMeta;

public class FileIptcWriter extends ContextOwner {

	public FileIptcWriter(IContext ctx) {
		super(ctx);
	}

	/**
	 * An empty value adds nothing. A value longer than maxlen is cut to maxlen characters, and a
	 * maxlen of zero or less means no limit. The text is encoded as ISO-8859-1 and decoded again,
	 * so characters outside it become '?'. If that encoding is unavailable, the string is used as
	 * is.
	 */
	private void addIptcRecord(List iptcblocks, IPTCType iptcType, String val, int maxlen) {
		// val must not be null; callers pass it through getVal first, which turns null into an
		// empty string. Example: a 40-character byline with maxlen 32 keeps its first 32
		// characters.
		if (val.length() > 0) {
			if (val.length() > maxlen && maxlen > 0) {
				val = val.substring(0, maxlen);
			}
			try {
				String isoval = new String(val.getBytes("ISO-8859-1"), "ISO-8859-1");
				iptcblocks.add(new IPTCRecord(iptcType, isoval));
			} catch (UnsupportedEncodingException e) {
				iptcblocks.add(new IPTCRecord(iptcType, val));
			}
		}
	}

	/**
	 * Uses the same ISO-8859-1 round trip as addIptcRecord, adding one record per list entry, but
	 * with no length limit and no skipping of empty strings.
	 */
	private void addIptcRecords(List iptcblocks, IPTCType iptcType, List<String> vals) {
		for (String val : vals) {
			try {
				String isoval = new String(val.getBytes("ISO-8859-1"), "ISO-8859-1");
				iptcblocks.add(new IPTCRecord(iptcType, isoval));
			} catch (UnsupportedEncodingException e) {
				iptcblocks.add(new IPTCRecord(iptcType, val));
			}
		}
	}

	/**
	 * Returns a copy of file in the java.io.tmpdir folder, or null when copying fails. The name
	 * joins the result of getFileName, the current time in milliseconds, a dot and the extension,
	 * so calls made in different milliseconds get distinct names.
	 */
	private File createFileCopy(File file) {
		String tempfldr = System.getProperty("java.io.tmpdir");
		FileTools ft = getContext().getTools().fileTools;
		String infilename = ft.getFileName(file.getName());
		String tmpfilename = tempfldr + "/" + infilename + System.currentTimeMillis() + "."
				+ ft.getExtension(infilename);
		File tmpFile = new File(tmpfilename);

		try {
			ft.copyFile(file, tmpFile);
		} catch (Exception e) {
			log(e);
			return null;
		}
		return tmpFile;
	}

	/**
	 * Normalises a metadata value: null or the text "null" in any case gives an empty string, and
	 * anything else is trimmed, so the record adders never receive null.
	 */
	private String getVal(String metaVal) {
		if (metaVal == null || metaVal.equalsIgnoreCase("null"))
			return "";
		else
			return metaVal.trim();
	}

	/**
	 * Deletes each run of characters that is not a digit, whitespace or word character, e.g.
	 * "my-clip (1).jpg" becomes "myclip 1jpg".
	 */
	private String safeCharsFileName(String s) {
		return s.replaceAll("[^\\d\\s\\w]+", "");
	}

	/**
	 * Rewrites the EXIF of infile in place and returns a File for its path; on an exception the
	 * error is logged and infile is returned.
	 */
	private File saveExifToTempFile(OutputMeta meta, File infile) {
		try {
			TiffOutputSet tos = null;
			// When the file has no readable JPEG EXIF, the cast or a call on a null result throws,
			// and an empty output set is used so the fields below are still written.
			try {
				JpegImageMetadata jpgMetadata = (JpegImageMetadata) Sanselan.getMetadata(infile);
				TiffImageMetadata exif = jpgMetadata.getExif();
				tos = exif.getOutputSet();
			} catch (Exception ex) {
				tos = new TiffOutputSet();
			}
			TiffOutputDirectory exifDirectory = tos.getOrCreateExifDirectory();
			// Only non-empty values overwrite a tag; an absent value leaves whatever the file
			// already held.
			if (meta.getArtist() != null && meta.getArtist().length() > 0) {
				setExifField(tos, exifDirectory, ExifTagConstants.EXIF_TAG_ARTIST, getVal(meta.getArtist()));
			}
			if (meta.getCopyright() != null && meta.getCopyright().length() > 0) {
				setExifField(tos, exifDirectory, ExifTagConstants.EXIF_TAG_COPYRIGHT, getVal(meta.getCopyright()));
			}
			if (meta.getComment() != null && meta.getComment().length() > 0) {
				setExifField(tos, exifDirectory, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION,
						getVal(meta.getComment()));
			}
			// The lossless rewrite reads infile while writing, so output goes to a sibling .tmp
			// file, which then takes the place of infile.
			File tmpfile = new File(infile.getAbsoluteFile() + ".tmp");
			OutputStream outStream = new BufferedOutputStream(new FileOutputStream(tmpfile));
			// written tells the finally block whether the rewrite finished; a half-written .tmp is
			// removed, and the exception then reaches the outer catch.
			boolean written = false;
			try {
				new ExifRewriter().updateExifMetadataLossless(infile, outStream, tos);
				written = true;
			} finally {
				outStream.close();
				if (!written) {
					tmpfile.delete();
				}
			}
			// The .tmp replaces infile only if infile could be deleted; otherwise infile keeps its
			// old EXIF.
			if (infile.delete()) {
				tmpfile.renameTo(infile);
			}
			return new File(infile.getAbsolutePath());
		} catch (Exception e) {
			log(e);
			try {
				getContext().getTools().fileTools.copyFile(infile.getAbsolutePath(), infile.getAbsolutePath());
			} catch (IOException e1) {
				log(e1);
			}
		}
		return infile;
	}

	/**
	 * Builds the IPTC block from outFileTmp, the EXIF-updated copy, and writes that copy's image
	 * with the block to inFile, returning inFile.
	 */
	private File saveIptc(OutputMeta meta, File inFile, File outFileTmp)
			throws FileNotFoundException, ImageReadException, IOException, ImageWriteException {
		File outFile = inFile;
		PhotoshopApp13Data inFileIptc = null;
		// A file with no Photoshop APP13 data makes this block throw, and empty record and
		// raw-block lists are used instead.
		try {
			JpegImageMetadata inFileJpgMetadata = (JpegImageMetadata) Sanselan.getMetadata(outFileTmp);
			inFileIptc = inFileJpgMetadata.getPhotoshop().photoshopApp13Data;
		} catch (Exception ex) {
			inFileIptc = new PhotoshopApp13Data(new ArrayList<IPTCRecord>(), new ArrayList<>());
		}
		List iptcRawBlocks = inFileIptc.getRawBlocks();
		List iptcRecords = inFileIptc.getRecords();
		// New records are appended after those already in the file; existing records of the same
		// type are not removed first.
		String descr = getVal(meta.getComment());
		addIptcRecord(iptcRecords, IPTCConstants.IPTC_TYPE_CAPTION_ABSTRACT, descr, 2000);
		// The title feeds both headline and object name, each cut to 256 characters, while the
		// caption allows 2000.
		String title = HtmlTools.fixHtml(getVal(meta.getTitle()));
		addIptcRecord(iptcRecords, IPTCConstants.IPTC_TYPE_HEADLINE, title, 256);
		addIptcRecord(iptcRecords, IPTCConstants.IPTC_TYPE_OBJECT_NAME, title, 256);

		setAuthorAndContactInfo(meta, iptcRecords);
		PhotoshopApp13Data outFileIptc = new PhotoshopApp13Data(iptcRecords, iptcRawBlocks);

		try {
			// Opening the stream truncates inFile, so if writeIPTC fails the catch copies the
			// EXIF-updated copy over it to leave a complete image.
			OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
			try {
				new JpegIptcRewriter().writeIPTC(outFileTmp, outStream, outFileIptc);
			} finally {
				outStream.close();
			}
			return outFile;
		} catch (Exception ex) {
			getContext().getTools().fileTools.copyFile(outFileTmp, outFile);
			return outFile;
		}
	}

	/**
	 * Order matters: the EXIF step works on the copy, the IPTC step reads that copy and writes the
	 * original, and only then can the copy be deleted. When the copy cannot be made, the method
	 * returns without changing anything.
	 */
	public void saveIptcMeta(File file, OutputMeta meta) {
		try {
			File outFileTmp = createFileCopy(file);
			if (outFileTmp == null)
				return;
			outFileTmp = saveExifToTempFile(meta, outFileTmp);
			saveIptc(meta, file, outFileTmp);
			if (outFileTmp != null) {
				if (!outFileTmp.delete()) {
					log("Could not delete temp file: " + outFileTmp.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			log(e);
		}
	}

	private void setAuthorAndContactInfo(OutputMeta meta, List iptcRecords) {
		addIptcRecord(iptcRecords, IPTCConstants.IPTC_TYPE_BYLINE, getVal(meta.getArtist()), 32);
		addIptcRecord(iptcRecords, IPTCConstants.IPTC_TYPE_COPYRIGHT_NOTICE, getVal(meta.getCopyright()), 128);
	}

	/**
	 * Encodes value as an EXIF ASCII field in the output set's byte order and removes any field
	 * with the same tag first, so the directory holds one entry for it.
	 */
	private void setExifField(TiffOutputSet tos, TiffOutputDirectory exifDirectory, TagInfo tagId, String value)
			throws ImageWriteException {
		FieldType ft = TiffFieldTypeConstants.FIELD_TYPE_ASCII;
		byte[] bytes = ft.writeData(value, tos.byteOrder);
		TiffOutputField field = new TiffOutputField(tagId.tag, tagId, ft, bytes.length, bytes);

		exifDirectory.removeField(tagId);
		exifDirectory.add(field);
	}
}
