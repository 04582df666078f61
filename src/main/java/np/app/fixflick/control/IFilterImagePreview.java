package np.app.fixflick.control;

/**
 * Gives a filter panel the bounds that its preview image is fitted into.
 */
public interface IFilterImagePreview {

	int getFilterPreviewImageFitHeight();

	int getFilterPreviewImageFitWidth();
}
