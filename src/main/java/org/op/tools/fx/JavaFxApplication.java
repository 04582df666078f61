/*
 * Base class for JavaFX apps on JavaApplication: the constructor runs a fixed startup chain, and
 * subclasses supply the stage, launcher, overlay pane, icons, tutorial images, database setup and
 * properties path. The primary screen's output scale is kept in uiScale and decides whether
 * getCssFiles appends resolution stylesheets after the base, app and OS ones. Stages given to
 * installCloseEventHandler send close requests through one JavaFxStageCloseHandler, which reads
 * isPreventClose back from here. Property lookups catch their own errors and fall back to an empty
 * string or false, and fatal errors go to UncaughtErrorHandler on the Fx thread.
 */
package org.op.tools.fx;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.ILabelProvider;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.TutorialCarouselDialog;

/**
 * Main javafx app.
 * 
 * 
 */
public abstract class JavaFxApplication extends JavaApplication  {

    /**
     * When true, calcUiScale and getCssFileResolution stay away from Screen entirely, so uiScale
     * is never assigned and no resolution stylesheet is added.
     */
    public static boolean              TESTRUN      = false;

    protected FxBundleLabelProvider    fxLabelProv  = null;

    protected Properties               properties;

    private double                     uiScale;                                        // screen scaling

    private final JavaFxStageCloseHandler closeHandler         = new JavaFxStageCloseHandler(this);

    /**
     * One listener shared by every stage passed to installCloseEventHandler; closeHandler may
     * consume the event and ask the user before the window hides.
     */
    private final EventHandler<WindowEvent> confirmCloseEventHandler = new EventHandler<WindowEvent>() {
                                                                         @Override
                                                                         public void handle(WindowEvent event) {
                                                                             closeHandler.confirmClose(event);
                                                                         }
                                                                     };

    private boolean                    hasLoggedLoResCss         = false;

    public JavaFxApplication(IContext ctx) {
        super(ctx);

        // The order is fixed. initDatabase and, through loadProperties, getPropertiesFile are
        // abstract and run inside this constructor, so a subclass's own field initializers have
        // not run yet when its overrides are called.
        getContext().getTools().fileTools.deleteOldTempFiles(getAppDesc().folderName);
        initDatabase();
        fxLabelProv = new FxBundleLabelProvider(getContext());
        initUncaughtExceptionHandler();
        initLogger();
        loadProperties();
        logMachineDetails();


        log("done init");
    }

    private void calcUiScale() {
        if (!TESTRUN) {
            try {
                Screen screen = Screen.getPrimary();
                Rectangle2D visualBounds = screen.getVisualBounds();
                int screenWidth = (int) visualBounds.getWidth();
                int screenHeight = (int) visualBounds.getHeight();

                double scaleX = screen.getOutputScaleX();
                double scaleY = screen.getOutputScaleY();
                // Example: output scales of 1.25 horizontally and 1.5 vertically give a uiScale of
                // 1.5.
                uiScale = Math.max(scaleX, scaleY);
                log("UI scale: " + uiScale + ", " + screenWidth + "x" + screenHeight + "px");

            } catch (Exception ex) {
                log(ex);
                uiScale = 1.0;
            }
        }
    }

    public Image getAppIcon() {
        return new Image(getAppIconUrl().toExternalForm());
    }

    public abstract Image[] getAppIconsMultiSize();

    @Override
    public URL getAppIconUrl() {
        return AppFace.get().getImageResource( getAppDesc().appIcon );
    }

    /**
     * Returns the face's resolution stylesheet names only for screens of HD width or less,
     * otherwise an empty array, and an empty array under TESTRUN.
     */
    private final String[] getCssFileResolution() {
        if (TESTRUN) return new String[] {};
        if (isScreenResHdOrSmaller()) {
            if (!hasLoggedLoResCss) {
                hasLoggedLoResCss = true;
                log("Adding LoRes CSS");
            }
            return getFace().getCssFileResolutionFileName();
        } else
            return new String[] {};
    }

    /**
     * Collects stylesheet URLs in a fixed order: base and app sheets first, then the OS sheet,
     * then any resolution sheets, so the more specific sheets come after the general ones.
     */
    public final List<String> getCssFiles() {
        List<String> cssFiles = new ArrayList<String>();

        // app css
        for (String cssFile : getCssFilesApp()) {
            // getResource returns null for a name it can't find, so a missing stylesheet ends in a
            // NullPointerException here instead of a skipped entry.
            cssFiles.add(getClass().getResource(cssFile).toExternalForm());
        }

        // os css
        cssFiles.add(getClass().getResource(getFace().getCssFileOs()).toExternalForm());

        // resolution css
        String cssRes = "";
        String[] cssResFileNames = getCssFileResolution();

        for (String cssResFileName : cssResFileNames) {                
            if (cssResFileName != null  &&  cssResFileName.length() > 0 )
                cssRes = getClass().getResource(cssResFileName).toExternalForm();

            cssFiles.add(cssRes);
        }

        return cssFiles;
    }

    protected final List<String> getCssFilesApp() {
        List<String> list = new ArrayList<>();
        list.add( getFace().getCssFileBase() );
        list.add( getFace().getCssFileApp() );

        return list;
    }

    @Override
    public ILabelProvider getLabelProvider() {
        return fxLabelProv;
    }

    public abstract Application getLauncher();

    public abstract Stage getMainStage();

    public abstract Pane getOverlayPane();

    protected abstract String getPropertiesFile();

    public boolean getPropertyBool(String propName) {
        try {
            // getPropertyString yields an empty string for a missing key, and parseBoolean gives
            // false for anything but a case-insensitive "true", so a missing or odd value reads as
            // false.
            String value = getPropertyString(propName).toLowerCase();
            return Boolean.parseBoolean(value);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public String getPropertyString(String propName) {
        try {
            // A missing key makes getProperty return null and trim throw, so the catch answers
            // with an empty string; a present value is trimmed before it goes through
            // getVendorAddress.
            return getVendorAddress(properties.getProperty(propName).trim());
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public int getSettingInt(String settingName) {
        return 0;
    }

    protected abstract List<Image> getTutorialImages();

    /**
     * @return ui scale, normally screen scaling, 1.0 if it could not be determined
     */
    public double getUiScale() {
        return uiScale;
    }

    public boolean hasTutorialImages() {
        List<Image> tutimgs = getTutorialImages();

        return tutimgs != null && tutimgs.size() > 0;
    }

    protected abstract void initDatabase();

    protected void initLogger() {
        getContext().getLogger().setFilenamePrefix(getAppDesc().appName + "_log");
        getContext().getLogger().setLogPath(getContext().getFilesPath());
    }

    @Override
    protected void initMisc() {
        // The only place in this class where uiScale is computed; until it runs, getUiScale
        // returns 0.0, which makes isScreenResHdOrSmaller answer true.
        calcUiScale();
    }

    @Override
    public void initUncaughtExceptionHandler() {
        super.initUncaughtExceptionHandler();

        // handler for the current (Fx) thread
        Thread.UncaughtExceptionHandler fxErrHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                log("Fx App Thread, Throwable: " + ex.getMessage() );
                log(ex);
            }
        };

        // The handler goes on the thread that calls this method, which from the constructor is the
        // thread building the app, and it only logs.
        Thread.currentThread().setUncaughtExceptionHandler(fxErrHandler);
    }

    protected void installCloseEventHandler(Stage s) {
        s.setOnCloseRequest(confirmCloseEventHandler);
    }

    boolean isPreventClose() {
        return isPreventClose;
    }

    @Override
    public boolean isPropertyContains(String propName, String subStr) {
        try {
            // An empty subStr always matches, since indexOf("") is 0; a null subStr throws and is
            // caught as false.
            return getPropertyString(propName).indexOf(subStr) >= 0;
        } catch (Exception ex) {
            return false;
        }
    }

    @SuppressWarnings("javadoc")
    public boolean isScreenResHdOrSmaller() {
        try {
            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            double fxScreenW = primaryScreenBounds.getWidth();
            // The visual width is in scaled units, so multiplying by uiScale gives device pixels:
            // 1536 at scale 1.25 is 1920 and counts as HD, while 2560 at scale 1.0 does not.
            double width = fxScreenW * getUiScale();
            return width <= 1920;
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    protected void loadProperties() {
        try {
            // The Properties object is replaced before anything can fail, so a missing resource
            // still leaves an empty set: getResourceAsStream returns null, load throws, and the
            // error is only logged.
            properties = new Properties();
            String file = getPropertiesFile();
            InputStream stream = this.getClass().getResourceAsStream(file);
            properties.load(stream);
            stream.close();
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void setCursor(Cursor cursor) {
        if (getMainStage() != null && getMainStage().getScene() != null)
            getMainStage().getScene().setCursor(cursor);
    }

    @Override
    protected void setCustomLookAndFeel() throws Exception {

    }

    @Override
    protected void showRunningInstanceError() {
        FxDialogs.getInstance(getContext()).exceptionInRealDialog( new Exception(getAppDesc().appName + " " + JavaApplication.getLabel("cerrrunning")), false, false);
    }

    public void showTutorial(boolean forceShow) {
        // String.valueOf turns a null option into the text "null", so an unset option does not
        // match the app version and the tutorial is offered.
        String shownFor = String.valueOf(AppOptionsStore.getInstance(getContext()).getOption( AppOptionsStore.OPT_TUTORIAL_SHOWN_VER ));
        if ( forceShow || !shownFor.equals(getAppDesc().appVersion)) {
            List<Image> images = getTutorialImages();
            if (null != images  &&  images.size() > 0 ) {
                // The version is stored only once images exist, so without images the check
                // repeats on the next call; with images it shows once per app version unless
                // forceShow is set.
                AppOptionsStore.getInstance(getContext()).setOption( AppOptionsStore.OPT_TUTORIAL_SHOWN_VER, getAppDesc().appVersion );
                TutorialCarouselDialog.show( getContext(), getMainStage(), images, getLabel("tuttitle"));
            }
        }
    }

    @Override
    protected void showUncaughtErrorMessage(final Throwable ex) {

        // show the error dialog from the Fx thread
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                UncaughtErrorHandler.show( getContext(), ex );
            }
        });
    }
}
