package np.app.fixflick.control;

/**
 * The preview bounds of a filter panel shown in the side panel: a fixed square, the same as
 * FiltersPanelBase gives.
 */
public class FilterImagePreviewDefault implements IFilterImagePreview {

	/** Side of the square preview area in pixels. */
	public static final int DEFAULT_FIT = 400;

	@Override
	public int getFilterPreviewImageFitHeight() {
		return DEFAULT_FIT;
	}

	@Override
	public int getFilterPreviewImageFitWidth() {
		return DEFAULT_FIT;
	}
}
