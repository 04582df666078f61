/*
 * Abstract base for the JavaFX application. Construction runs the subclass's customize and then
 * init, which loads the OpenCV native libraries, plugs database-backed readers and writers into
 * shared library singletons, loads user cameras, sets dialog CSS and starts font loading.
 * setMainStage stores the window, closes popovers when it is minimized or loses focus, and
 * installs the close handler. onShutDown drains pending writes, stops workers and processes,
 * deletes temp files and, by default, halts the JVM. A persisted "started but not closed" flag is
 * set by checkAppNotExitedProperly and cleared by onShutDown.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.DataBaseInitializer;
import np.app.fixflick.db.JobCachedMetaReader;
import np.app.fixflick.db.JobCachedMetaWriter;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.StoredImageReader;
import np.app.fixflick.db.StoredImageWriter;
import np.app.fixflick.db.VideoThumbReader;
import np.app.fixflick.db.VideoThumbWriter;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.usercalib.UserCameras;

import org.op.opencv.CvLib;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxFontTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.threading.DelayedExecutionTools;
import org.op.tools.threading.ProcessTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.JobFactory;
import org.op.video.job.JobMetaProperties;
import org.op.video.job.JobThumbnailUpdater;
import org.op.video.job.VideoThumbnails;
import org.op.video.player.VideoFramesBuffer;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.storedimages.StoredImageLibrary;

public abstract class FxApp extends JavaFxApplication
{

    private Stage mainStage;
    /**
     * Set through setLauncher and returned by getLauncher.
     */
    private Application launcher = null;
    /**
     * When true, onShutDown ends with Runtime.halt(0).
     */
    private boolean isHaltRuntimeOnShutDown = true;

    /**
     * customize and init run inside the superclass constructor, so subclass fields with
     * initializers have not been assigned yet when the subclass's customize runs.
     */
    protected FxApp(IContext ctx)
    {
	super(ctx);
	customize();
	init();
    }

    /**
     * Sets the flag that onShutDown clears, so it stays true in the options if a run never reaches
     * onShutDown.
     */
    public void checkAppNotExitedProperly()
    {
	AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_APP_STARTED_NOT_CLOSED, true);
    }

    protected final void checkOclStatus()
    {
    }

    protected abstract void customize();

    /**
     * On Windows each of the 11 sizes first looks for a sized file next to the default icon, e.g.
     * "app.png" becomes "app32.png". The existence check strips "file:/" from the URL. If the file
     * is missing or loading throws, the default icon is scaled to s by s, keeping its aspect ratio
     * and using smooth filtering. Other systems get just the single app icon.
     */
    @Override
    public Image[] getAppIconsMultiSize()
    {
	List<Image> images = new ArrayList<Image>();

	if (getContext().getTools().osTools.isOsWindows())
	{
	    int[] sizes = new int[] { 16, 32, 48, 256, 20, 24, 40, 60, 72, 96, 80 };

	    String defaultIcon = getAppIconUrl().toExternalForm();

	    for (int s : sizes)
	    {
		try
		{
		    // replace rewrites every ".png" in the URL, not only the suffix.
		    String file = defaultIcon.replace(".png", s + ".png");

		    if (new File(file.replace("file:/", "")).exists())
		    {
			images.add(new Image(file));
		    }
		    else
		    {
			images.add(new Image(defaultIcon, s, s, true, true));
		    }
		}
		catch (Exception ex)
		{
		    images.add(new Image(defaultIcon, s, s, true, true));
		}
	    }
	}
	else
	{
	    images.add(getAppIcon());
	}
	return images.toArray(new Image[images.size()]);
    }

    @Override
    protected String getAppLanguage()
    {
	// String.valueOf gives the text "null" when no locale is returned.
	return String.valueOf(FxTools.getInstance(getContext()).getLocale(getContext()));
    }

    @Override
    public String[] getAppLicensingNames()
    {
	return new String[] { getAppDesc().appName };
    }

    @Override
    public Application getLauncher()
    {
	return launcher;
    }

    @Override
    public int getLicenseLevel()
    {
	try
	{
	    // The key is read from option slot 0. Any failure here or in the checker is logged and
	    // gives license level 0.
	    String currentKey = AppOptionsStore.getInstance(getContext()).getOption(0);
	    return FxLicenseCheck.getLicenseChecker(getContext()).getLicenseLevel(currentKey);
	}
	catch (Exception e)
	{
	    log(e);
	    return 0;
	}
    }

    @Override
    public Stage getMainStage()
    {
	return mainStage;
    }

    @Override
    public Pane getOverlayPane()
    {
	// Assumes the main stage's scene is a RootScene; any other scene throws ClassCastException.
	RootScene rootScene = (RootScene) getMainStage().getScene();
	return rootScene.getOverlayPane();
    }

    @Override
    protected String getPropertiesFile()
    {
	if (getContext().getTools().osTools.isOsMac())
	{
	    return AppFace.get().getPropFileMac();
	}
	return AppFace.get().getPropFileWin();
    }

    protected abstract String getStringMapUrlAppId();

    public abstract Toolbar getToolbar();

    @Override
    protected List<Image> getTutorialImages()
    {
	List<Image> images = new ArrayList<Image>();

	try
	{
	    String label = getTutorialImagesLabel();
	    // The label value lists resource paths separated by ";". Blank entries are skipped, so
	    // "a.png;;b.png" loads two images. A path that does not resolve makes getResource return
	    // null, and that entry is silently dropped.
	    String[] filenames = getLabel(label).split(";"); // multiple files seperated by ;
	    for (String filename : filenames)
	    {
		if (filename == null || !(filename.length() > 0))
		{
		    continue;
		}
		try
		{
		    String resource = getClass().getResource(filename).toExternalForm();
		    Image image = new Image(resource);
		    images.add(image);
		}
		catch (Exception e)
		{
		}
	    }
	}
	catch (Exception ex)
	{
	}

	return images;
    }

    private String getTutorialImagesLabel()
    {
	String label = "tutimages";
	if (getContext().getTools().osTools.isOsMac())
	{
	    // String.valueOf turns a missing label into "null", hence the comparison below. The macOS
	    // label is used only when it is non-empty.
	    String macLabel = String.valueOf(getLabel("tutimagesmac"));
	    if (!macLabel.equals("null") && (macLabel.length() > 0))
	    {
		label = "tutimagesmac"; //use MAC tutorial
	    }
	}
	return label;
    }

    @Override
    public String[] getWebLinks()
    {
	return new String[] { "WWW###https://vendor.example", "YouTube###https://www.youtube.com/channel/EXAMPLE_CHANNEL/videos", "Instagram###https://www.instagram.com/example/", "facebook###https://www.facebook.com/example" };
    }

    protected void init()
    {
	log("JAR path: " + getCurrentJarPath());
	// The OpenCV library is loaded first. The extra ffmpeg-backed library is loaded only when the
	// app face lists the "ocvffmpeg" feature.
	CvLib.loadLibrary();

	if (getFace().getFeatures().hasFeature("ocvffmpeg"))
	{
	    CvLib.loadOcvFfMpegLibrary();
	}

	initDbReadersWriters();
	checkOclStatus();

	// load user cameras
	{
	    // User-defined cameras are loaded from storage and registered in the shared camera
	    // library.
	    List<Camera> userCams = new UserCameras(getContext()).loadCameras();
	    CameraLibrary.getInstance(getContext()).setCamsUser(userCams);
	}
	initCss();

	FxFontTools.getInstance(getContext()).beginLoadFonts();
    }

    protected void initCss()
    {
	List<String> cssFiles = getCssFiles();
	// Dialogs take the CSS list as an array stored on the FxDialogs singleton.
	FxDialogs.getInstance(getContext()).cssSheets = cssFiles.toArray(new String[cssFiles.size()]);
    }

    @Override
    protected void initDatabase()
    {
	DataBaseInitializer dataBaseInitializer = new DataBaseInitializer(getContext());
	dataBaseInitializer.initializeDatabase();
    }

    protected void initDbReadersWriters()
    {
	// Library code reaches the app database only through these hooks: job metadata caching,
	// thumbnail caches kept in static maps keyed by context, stored images, and the static preset
	// loader.
	JobFactory.getInstance(getContext()).setFileMetaCachedReader(new JobCachedMetaReader(getContext()));
	JobFactory.getInstance(getContext()).setFileMetaCachedWriter(new JobCachedMetaWriter(getContext()));

	VideoThumbnails.VT_CACHE_READERS.put(getContext(), new VideoThumbReader(getContext()));
	VideoThumbnails.VT_CACHE_WRITERS.put(getContext(), new VideoThumbWriter(getContext()));
	StoredImageLibrary.getInstance(getContext()).setReader(new StoredImageReader(getContext()));
	StoredImageLibrary.getInstance(getContext()).setWriter(new StoredImageWriter(getContext()));

	JobMetaProperties.JOBPRESETLOADER = new PresetReader(getContext());
    }

    @Override
    protected final void initStringMap()
    {
	// Each endpoint that depends on the app embeds getStringMapUrlAppId, so each subclass gets its
	// own error, contact, feedback, license and trial addresses.
	stringMap.put("urlerror", "https://vendor.example/inapp/" + getStringMapUrlAppId() + "/errorreport.php");
	stringMap.put("urlhomepage", "https://vendor.example");
	stringMap.put("urldownloadffmpeg", "https://vendor.example/downloads/ffmpeg/bin/");
	stringMap.put("urlsubmitcam", "https://vendor.example/inapp/vi/submitcam.php");
	stringMap.put("urlcontactus", "https://vendor.example/inapp/" + getStringMapUrlAppId() + "/contactus.php");
	stringMap.put("urlfeedback", "https://vendor.example/inapp/" + getStringMapUrlAppId() + "/feedback.php");
	stringMap.put("urlsocial", "https://www.facebook.com/example");
	stringMap.put("urllicensecheck", "https://vendor.example/inapp/" + getStringMapUrlAppId() + "/license.php");
	stringMap.put("urltrialcheck", "https://vendor.example/inapp/" + getStringMapUrlAppId() + "/trial.php");

	stringMap.put("urllpl", "https://vendor.example/downloads/27349/");
    }

    public boolean isLightroomPlugin()
    {
	// Case-insensitive substring test on the edition name; a null edition would throw here.
	return getAppDesc().edition.toLowerCase().indexOf("adobe lightroom plugin") >= 0;
    }

    @Override
    public void onShutDown()
    {
	try
	{
	    // The order matters. Pending delayed work, job persistence and every options store are
	    // awaited before shutdownNow, which would interrupt pool threads still writing. The logger
	    // is finished before external ffmpeg processes are destroyed and temp files are deleted.
	    getContext().logStep("onShutDown()", 700);

	    getFace().getAppWrap().shutDown();

	    AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_APP_STARTED_NOT_CLOSED, false);
	    JobThumbnailUpdater.getInstance(getContext()).stop();
	    VideoFramesBuffer.shutDown(getContext());
	    DelayedExecutionTools.getInstance(getContext()).waitForFinish();
	    JobPersistor.getInstance(getContext()).waitForFinish();
	    AppOptionsStore.getInstance(getContext()).waitForFinish();
	    UiOptionsStore.getInstance(getContext()).waitForFinish();
	    MiscDataStore.getInstance(getContext()).waitForFinish();
	    DefaultExportSettingsStore.getInstance(getContext()).waitForFinish();

	    getContext().getTools().threadPool.shutdownNow();

	    getContext().getLogger().finish();

	    FfMpegExecutor.destroyAll(getContext());
	    getContext().getTools().fileTools.deleteTempFiles();
	    getContext().getTools().threadTools.terminate();

	    ProcessTools.terminateForcibly(getContext());
	    getContext().getTools().semaTools.terminate();
	    getContext().dispose();
	    System.gc();
	}
	finally
	{
	    // Runs even if a step above throws. Runtime.halt skips shutdown hooks, so anything not
	    // finished above is lost.
	    if (isHaltRuntimeOnShutDown)
	    {
		Runtime.getRuntime().halt(0);
	    }
	}
    }

    /**
     * With false, onShutDown returns normally, or rethrows a step's exception, instead of ending
     * the JVM.
     */
    public void setHaltRuntimeOnShutDown(boolean isHaltRuntimeOnShutDown)
    {
	this.isHaltRuntimeOnShutDown = isHaltRuntimeOnShutDown;
    }

    public void setLauncher(FxAppLaunch fxAppLaunch)
    {
	this.launcher = fxAppLaunch;
    }

    /**
     * Must be called with the app's window. Both listeners close all popovers, one when the window
     * is minimized and one when it loses focus.
     */
    public void setMainStage(Stage mainStage)
    {
	this.mainStage = mainStage;

	// Hide popups
	mainStage.iconifiedProperty().addListener(new ChangeListener<Boolean>()
	{
	    @Override
	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
	    {
		if (newValue)
		{
		    PopOverCreator.getInstance(getContext()).closeAllPops(true, false);
		}
	    }
	});

	// Hide popups
	mainStage.focusedProperty().addListener(new ChangeListener<Boolean>()
	{
	    @Override
	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
	    {
		if (!newValue)
		{
		    PopOverCreator.getInstance(getContext()).closeAllPops(true, false);
		}
	    }
	});

	installCloseEventHandler(mainStage);
    }

    /**
     * Both branches return false, so this is false on every platform.
     */
    protected final boolean usesRmi()
    {
	if (getContext().getTools().osTools.isOsWindows())
	{
	    return false;
	}
	else
	{
	    return false;
	}
    }
}
