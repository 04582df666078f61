package np.app.fixflick.control.filterpanels;

/**
 * Drawing constants of CanvasController.
 */
public final class CanvasControllerConsts {

	/** Alpha at which the painted mask is laid over the video frame. */
	public static final double ALPHA_MASK_OVERLAYS = 0.5;

	private CanvasControllerConsts() {
	}
}
