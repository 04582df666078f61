package org.op.video.storedimages;

/**
 * Saves a stored image.
 */
public interface IStoredImageWriter {

	/**
	 * @return the id under which the image was saved
	 */
	int save(StoredImage image);
}
