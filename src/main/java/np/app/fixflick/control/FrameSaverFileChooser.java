/*
 * Builds a save dialog for a single frame, offering a JPG filter followed by a PNG filter. The
 * dialog opens in the last-used save folder taken from the app options.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxFileTools;

public class FrameSaverFileChooser {

	/**
	 * Returns the chooser without showing it; the caller shows it and handles the chosen file. JPG
	 * is added first, so it is listed first.
	 */
	public FileChooser createFileChooser(IContext ctx) throws IOException {
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle(JavaApplication.getLabel("ttsaveframe"));

		String jpgExt = FxFileTools.getExtensionFilterDisplay(new String[]{"jpg"});
		List<String> jpgExtList = FxFileTools.getExtensionFilterList(new String[]{"jpg"});
		FileChooser.ExtensionFilter extFilterJpg = new FileChooser.ExtensionFilter("JPG (" + jpgExt + ")", jpgExtList);
		fileChooser.getExtensionFilters().add(extFilterJpg);

		String pngExt = FxFileTools.getExtensionFilterDisplay(new String[]{"png"});
		List<String> pngExtList = FxFileTools.getExtensionFilterList(new String[]{"png"});
		FileChooser.ExtensionFilter extFilterPng = new FileChooser.ExtensionFilter("PNG (" + pngExt + ")", pngExtList);
		fileChooser.getExtensionFilters().add(extFilterPng);

		File initialDir = FileChooserManager.getInitialDir(ctx, AppOptionsStore.OPT_LAST_SAVE_PATH1);
		fileChooser.setInitialDirectory(initialDir);

		return fileChooser;
	}

}
