/*
 * Classifies a file name by its lower-cased extension, checking it against a fixed audio list or
 * against the image extensions the OpenCV tools report as supported.
 */
package org.op.video.meta;

import org.op.opencv.CvTools;
import org.op.tools.app.ContextFactory;
import org.op.tools.misc.ArrayTools;

public class FileTypes {

	public static final String[] EXT_VIDEO = { "mov", "mp4", "avi", "mp2", "flv", "wmv", "m4v", "m2v", "mp4v", "m2v",
			"mp2v", "ts", "mts", "gif", "ogg", "ogv", "mpg" };

	public static final String[] EXT_AUDIO = { "mp3", "wma", "wav", "ogg", "flac", "oga" };

	public static boolean isAudio(String filename) {
		// The extension is lower-cased first, so "SONG.MP3" counts as audio.
		String ext = ContextFactory.getRoot().getTools().fileTools.getExtension(filename).toLowerCase();
		return ArrayTools.contains(EXT_AUDIO, ext);
	}

	public static boolean isImage(String filename) {
		String ext = ContextFactory.getRoot().getTools().fileTools.getExtension(filename).toLowerCase();
		return ArrayTools.contains(CvTools.getInstance(ContextFactory.getRoot()).getSupportedImageExtensionsArr(), ext);
	}
}
