/*
 * Starts the JavaFX desktop app: subclasses supply the app object and the root scene, and the
 * final start method wires them to the main window. The start sequence creates and checks the app,
 * shows the window, then tells the splash preloader to hide. It then restores the window state,
 * logs usage counters, bumps the start count and loads the first files list. The licence wrapper
 * is set up last, and its check is queued on the FX thread, where a result of 1 or 2 runs the same
 * cleanup as stop().
 */
package np.app.fixflick;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.controls.ValueRestore;

public abstract class FxAppLaunch extends Application {

    /**
     * Filled in by main before the JavaFX launch, so later code can read the raw process
     * arguments; it stays empty when the app is started some other way.
     */
    public static String[] launchArgs = {};
    protected Stage mainStage;
    protected RootScene rootScene;
    protected FxApp fxapp;

    public static void main(String[] args) {
        launchArgs = args;
        // Blocks until the application exits; JavaFX creates the Application instance and calls
        // start on the FX thread.
        Application.launch(args);
    }

    private void appWrapRunCheck(FxApp app) {
        // Deferred with runLater, so the check runs after start has returned and the window is
        // already showing.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    int res = app.getFace().getAppWrap().check();
                    switch (res) {
                        // Results 1 and 2 both shut the app down; any other value lets it keep
                        // running.
                        case 1:
                        case 2:
                            stopApp();
                            break;
                    }
                } catch (Exception ex) {
                    // A failing check is only logged, and the app keeps running.
                    app.getContext().log(ex);
                }
            }
        });
    }

    protected abstract FxApp createApp(IContext ctx);

    protected abstract RootScene createRootScene();

    /**
     * Read, add one, write back; if any step throws, the error is logged and the stored count
     * stays as it was (for example 7 stays 7).
     */
    protected void incrementExecCount() {
        try {
            int ec = AppOptionsStore.getInstance(fxapp.getContext()).getOptionAsInt(AppOptionsStore.OPT_EXEC_COUNT);
            ec++;
            AppOptionsStore.getInstance(fxapp.getContext()).setOption(AppOptionsStore.OPT_EXEC_COUNT, ec);
        } catch (Exception ex) {
            fxapp.getContext().log(ex);
        }
    }

    protected void initAppWrap(FxApp app) {
        try {
            app.initAppWrap();
            // Only queues the check, so the licence check on the toolbar runs before the wrapper
            // result is known.
            appWrapRunCheck(app);
            app.getToolbar().checkLicense();
        } catch (Exception ex) {
            fxapp.getContext().log(ex);
        }
    }

    /**
     * Passes no arguments, so JobsListRestore finds no command-line files and falls back to the
     * args file or the stored list.
     */
    protected void initialLoadFilesList() {
        rootScene.loadFilesList(new String[]{});
    }

    protected void logAppStats() {
        try {
            AppOptionsStore appopt = AppOptionsStore.getInstance(fxapp.getContext());
            int ec = appopt.getOptionAsInt(AppOptionsStore.OPT_EXEC_COUNT);
            fxapp.getContext().log("startcount: " + ec);
            int photos = appopt.getOptionAsInt(AppOptionsStore.OPT_JOBS_COUNT_P);
            fxapp.getContext().log("photos: " + photos);
            int videos = appopt.getOptionAsInt(AppOptionsStore.OPT_JOBS_COUNT_V);
            fxapp.getContext().log("videos: " + videos);
            fxapp.getContext().log("key: " + appopt.getOption(0));

            // String.valueOf turns a missing option into "null", so both an unset value and a
            // stored "null" text count as a first run and get the current date saved.
            if ("null".equalsIgnoreCase(String.valueOf(appopt.getOption(AppOptionsStore.OPT_FIRSTRUN)))) {
                appopt.saveNowAsDefaultDateString(AppOptionsStore.OPT_FIRSTRUN);
            }

            fxapp.getContext().log("1st run: " + appopt.getOption(AppOptionsStore.OPT_FIRSTRUN));
            fxapp.getContext().log("\n\n\n");
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Final so subclasses cannot change the order of steps; they hook in through createApp,
     * createRootScene and the protected helpers.
     */
    @Override
    public final void start(Stage stage) {
        IContext ctx = ContextFactory.getDesktop();
        try {
            mainStage = stage;
            fxapp = createApp(ctx);
            fxapp.getFace().initFromContext(ctx);
            fxapp.setLauncher(this);
            // Checked before any window is set up, ahead of everything that touches the stage.
            fxapp.checkRunningInstance();

            mainStage.setTitle(fxapp.getAppDesc().appName);
            Image[] imArr = fxapp.getAppIconsMultiSize();
            for (Image im : imArr) {
                mainStage.getIcons().add(im);
            }

            // Sets the lower bound on the window size at 900 by 600; the upper bounds are left
            // unlimited.
            mainStage.setMinHeight(600);
            mainStage.setMinWidth(900);
            mainStage.setMaxHeight(Double.MAX_VALUE);
            mainStage.setMaxWidth(Double.MAX_VALUE);

            // The app receives the stage before createRootScene runs, so a subclass can already
            // reach it there.
            fxapp.setMainStage(mainStage);
            rootScene = createRootScene();
            mainStage.setScene(rootScene);
            mainStage.show();
            // hides the splash preloader (SplashScreenLoader), whose stage would keep the program running
            notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
            ValueRestore.getInstance(ctx).bind(mainStage, "ffmainstage");
            fxapp.checkAppNotExitedProperly();
            // Runs before incrementExecCount, so the logged start count is the value before this
            // run is added.
            logAppStats();
            incrementExecCount();
            initialLoadFilesList();

        } catch (Exception ex) {
            ctx.log(ex);
        }

        // Outside the try block, so it still runs when part of the setup above threw.
        initAppWrap(fxapp);
    }

    @Override
    public void stop() throws Exception {
        // Both fields can still be null if start failed early, hence the null checks; players are
        // disposed before the JavaFX stop and the app's own shutdown hook runs last.
        if (rootScene != null) {
            rootScene.disposePlayers();
        }
        super.stop();
        if (fxapp != null) {
            fxapp.onShutDown();
        }
    }

    private void stopApp() {
        // Queued on the FX thread because the player disposal in stop() touches scene objects;
        // failures are only printed.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                try {
                    stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
