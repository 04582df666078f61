/*
 * Builds JavaFX file choosers with extension filters and a starting folder remembered in the app
 * options. The media chooser uses the OPT_LAST_OPEN_PATH slot and the single-extension chooser
 * uses OPT_LAST_OPEN_PATH_2. getInitialDir reads a slot back and falls back to the user directory,
 * while saveOpenedDir writes a chosen file's path into a slot.
 */
package np.app.fixflick;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.stage.FileChooser;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxFileTools;
import org.op.video.meta.FileTypes;

public class FileChooserManager
{

	/**
	 * Same as the four-argument form with audio filters off.
	 */
	public static FileChooser createFileChooser(IContext ctx, boolean images, boolean videos)
	{
		return createFileChooser(ctx, images, videos, false);
	}
	
	/**
	 * Filters are added in the order video, images, audio, with the all-files filter always last.
	 * The image list comes from the extensions the OpenCV tools report as supported, not from a
	 * fixed list.
	 */
	public static FileChooser createFileChooser(IContext ctx, boolean images, boolean videos, boolean music)
	{
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle(JavaApplication.getLabel("copenfiles"));

		if (videos)
		{
			String videoExt = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_VIDEO);
			List<String> videoExtList = FxFileTools.getExtensionFilterList(FileTypes.EXT_VIDEO);
			FileChooser.ExtensionFilter extFilterVideo = new FileChooser.ExtensionFilter(JavaApplication.getLabel("cvideos") + " (" + videoExt + ")", videoExtList);
			fileChooser.getExtensionFilters().add(extFilterVideo);

		}
		if (images)
		{
			String[] photoExtArr = CvTools.getInstance(ctx).getSupportedImageExtensionsArr();
			String imageExt = FxFileTools.getExtensionFilterDisplay(photoExtArr);
			List<String> imageExtList = FxFileTools.getExtensionFilterList(photoExtArr);
			FileChooser.ExtensionFilter extFilterImg = new FileChooser.ExtensionFilter(JavaApplication.getLabel("cimages") + " (" + imageExt + ")", imageExtList);
			fileChooser.getExtensionFilters().add(extFilterImg);
		}

		if (music)
		{
			// The audio label is the literal "Audio" rather than a localized label.
			String videoExt = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_AUDIO);
			List<String> videoExtList = FxFileTools.getExtensionFilterList(FileTypes.EXT_AUDIO);
			FileChooser.ExtensionFilter extFilterVideo = new FileChooser.ExtensionFilter("Audio" + " (" + videoExt + ")", videoExtList);
			fileChooser.getExtensionFilters().add(extFilterVideo);
		}		
		
		
		
		{
			FileChooser.ExtensionFilter extFilterAll = new FileChooser.ExtensionFilter(JavaApplication.getLabel("callfiles"), "*.*");
			fileChooser.getExtensionFilters().add(extFilterAll);
		}

		try
		{
			// If reading the slot fails, the chooser is still returned, without an initial folder.
			File initialDir = getInitialDir(ctx, AppOptionsStore.OPT_LAST_OPEN_PATH);
			// set initial directory
			fileChooser.setInitialDirectory(initialDir);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return fileChooser;
	}

	/**
	 * A non-null extension gives one filter labelled with the bare extension, e.g. "mp4" matching
	 * "*.mp4"; null leaves the chooser with no filters.
	 */
	public static FileChooser createFileChooser(IContext ctx, String extension)
	{
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle(JavaApplication.getLabel("copenfiles"));

		if (extension != null)
		{
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(extension, "*." + extension);
			fileChooser.getExtensionFilters().add(extFilter);

		}

		try
		{
			File initialDir = getInitialDir(ctx, AppOptionsStore.OPT_LAST_OPEN_PATH_2);
			// set initial directory
			fileChooser.setInitialDirectory(initialDir);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return fileChooser;
	}

	/**
	 * Returns the stored path in canonical form if it exists, else the user directory. Any
	 * exception while reading, such as a missing option making new File(null) throw, also yields
	 * the user directory.
	 */
	public static File getInitialDir(IContext ctx, int appoption) throws IOException
	{
		File current = new File(ctx.getTools().osTools.getUserDir());
		try
		{
			String lastPath = AppOptionsStore.getInstance(ctx).getOption(appoption);
			File lastDir = new File(lastPath);
			if (lastDir == null || !lastDir.exists())
			{
				return current;
			}
			else
			{
				return lastDir.getCanonicalFile();
			}
		}
		catch (Exception e)
		{
			return current;
		}
	}

	/**
	 * The absolute path is passed through fileTools.getPath before it is stored. Any failure is
	 * swallowed, so nothing is saved and the caller is not told.
	 */
	public static void saveOpenedDir(IContext ctx, File f, int appoption)
	{
		try
		{
			String path = f.getAbsolutePath();
			path = ctx.getTools().fileTools.getPath(path);
			AppOptionsStore.getInstance(ctx).setOption(appoption, path);
		}
		catch (Exception e)
		{
		}
	}

}
