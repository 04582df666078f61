/*
 * Entry point for this application variant: main stores the command-line arguments and starts
 * JavaFX, and the overrides create the app object, build the root scene from the RootScene FXML,
 * and hand the stored arguments to the files list.
 */
package np.app.videoimprove;

import np.app.fixflick.FxApp;
import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class LqdViAppLaunch extends FxAppLaunch {
    
    public static void main(String[] args) {
        // Arguments are kept in launchArgs so initialLoadFilesList can read them after launch.
        launchArgs = args;
        launch(args);
    }
    
    @Override
    protected FxApp createApp(IContext ctx) {
        return new LqdViApp(ctx);
    }
    
    @Override
    protected RootScene createRootScene() {
        FxRootControl fxrc=FxTools.getInstance(fxapp.getContext()).load(AppFace.get().getFxml("RootScene"));
        // The loaded FXML root goes to the face, which builds the RootScene for the main stage.
        return (RootScene)fxapp.getFace().getRootScene(fxapp.getContext(),mainStage,fxrc.root);
    }
    
    @Override
    protected void initialLoadFilesList() {
        rootScene.loadFilesList(launchArgs);
    }
}
