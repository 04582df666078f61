/*
 * Builds brush images: a circle of radius `size`, or a square with side 2×`size`, filled with the
 * given colour at full alpha and blurred when hardness is below 1. `createBrush` builds the shape
 * and hands it to `createImage`. `createImage` snapshots the shape on a transparent background and
 * snapshots it again through an ImageView sized to the unblurred bounds. Any exception is logged
 * and `createBrush` returns null.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;

public class BrushCreator extends ContextOwner {

	public static final int SHAPE_ROUND = 0;
	public static final int SHAPE_SQUARE = 1;
	
	public static final Color COLOR_VIDEO = Color.WHITE;
	public static final Color COLOR_STATIC = Color.BLACK;
	
	public BrushCreator(IContext ctx) {
		super(ctx);
	}

	public Image createBrush(int shape, double hardness, double size, Color color) {
		try {
			Shape node =  new Circle(size);
			if (shape == SHAPE_SQUARE)
				node = new Rectangle(2*size, 2*size);
			// Alpha is forced to 1, so the brush is always opaque; the color's own alpha is
			// dropped.
			Color calpha = new Color(color.getRed(), color.getGreen(), color.getBlue(), 1);
			node.setFill(calpha);
			return createImage(node, hardness);
		} catch (Exception ex) {
			log(ex);
		}
		return null;
	}

	private Image createImage(Node brush, double hardness) {
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		
		// Bounds are taken before the blur is applied, so they are the shape's own size (radius 10
		// gives 20×20).
		int origWidth = (int) brush.getBoundsInLocal().getWidth();
		int origHeight = (int) brush.getBoundsInLocal().getHeight();
		
		double size = Math.min(origWidth, origHeight);
		// Hardness above 0.99 adds no blur. For a 20 px brush at hardness 0.5 the blur box is 20 −
		// 0.5·20 = 10; at hardness 0 it is the full 20.
		if (hardness <= 0.99) {
			double boxsize = size - hardness*size;
			brush.setEffect(new BoxBlur(boxsize, boxsize, 10));	
		}
			
		// Bounds are re-read because the BoxBlur effect grows them, so the first snapshot must be
		// large enough to hold the blurred edge.
		int finalWidth = (int) brush.getBoundsInLocal().getWidth();
		int finalHeight = (int) brush.getBoundsInLocal().getHeight();
		WritableImage wi = new WritableImage(finalWidth, finalHeight);
		brush.snapshot(parameters, wi);

		// The blurred snapshot goes into an ImageView built with the pre-blur width and height,
		// and that view is snapshotted to give the final brush image.
		ImageView imageView = FxTools.getInstance(getContext()).getImageView(wi, origWidth, origHeight);
		return imageView.snapshot(parameters, null);
	}
}
