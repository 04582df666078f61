package org.op.video.project;

/**
 * Represents a media file.
 */
public class MediaFile {

}
