package org.op.video.storedimages;

import java.util.List;

/**
 * Reads the stored images of one type (0 or less: all types).
 */
public interface IStoredImageReader {

	List<StoredImage> read(int type);
}
