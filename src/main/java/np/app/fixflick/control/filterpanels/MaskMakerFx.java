/*
 * Converts between float masks and grayscale JavaFX images. Both directions walk rows top to
 * bottom and pixels left to right, so array index y*width+x corresponds to pixel (x, y).
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;

/**
 * Converts a mask (float array) to a grayscale image, and back.<br>
 * Each mask value is written as equal red, green and blue values; reading back uses the pixel brightness.
 */
public class MaskMakerFx extends ContextOwner {

	public MaskMakerFx(IContext ctx) {
		super(ctx);
	}

	/**
	 * Each mask value must lie in 0..1, because Color rejects components outside that range. The
	 * array also needs at least width*height entries.
	 */
	public WritableImage getMask(float[] mask, int width, int height) {
		WritableImage img = new WritableImage(width, height);
		PixelWriter pw = img.getPixelWriter();
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pw.setColor(x, y, new Color(mask[i], mask[i], mask[i], 1d));
				i++;
			}
		}
		return img;
	}

	public float[] getMask(Image maskImg) {
		return getMask(maskImg, (int) maskImg.getWidth(), (int) maskImg.getHeight());
	}

	private float[] getMask(Image maskImg, int width, int height) {
		// If the requested size differs from the image size, the image is first scaled through an
		// ImageView and snapshotted.
		if (width != (int) maskImg.getWidth() || height != (int) maskImg.getHeight()) {
			ImageView imageView = FxTools.getInstance(getContext()).getImageView(maskImg, width, height);
			maskImg = imageView.snapshot(null, null);
		}

		// The size is re-read from the image actually sampled, so the array length always matches
		// the pixels read.
		width = (int) maskImg.getWidth();
		height = (int) maskImg.getHeight();

		float[] maskArr = new float[(width * height)];

		PixelReader pr = maskImg.getPixelReader();
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Color c = pr.getColor(x, y);
				// Brightness is the largest of the red, green and blue values, which for the gray
				// pixels written above is the stored value. For example, 0.5 reads back as about
				// 0.5 after 8-bit storage.
				maskArr[i++] = (float) c.getBrightness();
			}
		}
		return maskArr;
	}

}
