package np.app.fixflick.control;

import javafx.scene.image.Image;

/**
 * A view that hands the image sample under the mouse to its observers, and tells them when the
 * user confirms the pick.
 */
public interface IImageDataProvider {

	/** Receives the samples and the confirmation of an IImageDataProvider. */
	interface ImageObserver {

		/** The user confirmed the last sample. */
		void confirm();

		/** A new sample taken at the given image coordinates. */
		void setImage(Image img, int xCoord, int yCoord);
	}

	void addImageDataObserver(ImageObserver obs);

	/** Half the side, in pixels, of the square sample handed to the observers. */
	int getImageDataProvideRadius();

	void removeImageDataObserver(ImageObserver obs);
}
