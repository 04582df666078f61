package np.app.fixflick.control;

import javafx.scene.paint.Color;

/**
 * Told by ColorPickPopup which colour was picked and at which image coordinates.
 */
public interface IColorPickerPopupCallback {

	void handleColorPicked(Color c, int x, int y);
}
