/*
 * Configures this application variant: it supplies the platform property files through a shared
 * descriptor, the licensing names, the string-map id and the toolbar, and switches the video
 * processor to allow fully external processing during customization.
 */
package np.app.videoimprove;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.Toolbar;

import org.op.tools.app.AppDescriptor;
import org.op.tools.app.IContext;
import org.op.video.processor.VideoProcessor;

public class LqdViApp extends FxApp {
    private static final AppDescriptor APPDESCVI = new AppDescriptor(
            FACE.getPropFileWin(),
            FACE.getPropFileMac()
    );

    public LqdViApp(IContext ctx) {
        super(ctx);
    }
    
    @Override
    protected void customize() {
        // let the video processor run fully externally
        VideoProcessor.ALLOW_FULLY_EXTERNAL_PROCESSING=true;
    }
    
    @Override
    public AppDescriptor getAppDesc() {
        return APPDESCVI;
    }

    @Override
    public String[] getAppLicensingNames() {
        // Licensing names are a fixed name followed by the app name from the descriptor.
        return new String[]{"liquivid",getAppDesc().appName};
    }

    @Override
    protected String getStringMapUrlAppId() {
        return "vi";
    }

    @Override
    public Toolbar getToolbar() {
        // Assumes the main stage's scene is a RootScene, otherwise the cast throws.
        return ((RootScene)getMainStage().getScene()).getToolbar();
    }
}
