/*
 * Shows an undecorated 600 by 400 splash window with a bundled image while the application starts.
 * It hides itself when it receives any state-change notification, which FxAppLaunch sends right
 * after showing the main window. If the image cannot be loaded, the splash is an empty pane of the
 * same size.
 */
package np.app.fixflick;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;

public class SplashScreenLoader extends Preloader {

    private static final int WIDTH = 600;
    private static final int HEIGHT = 400;
    private Stage splashScreen;

    public Scene createScene(IContext ctx) {
        ImageView imageView = null;
        try {
            // A missing resource makes getResource return null, so toExternalForm throws; the
            // catch logs it and the scene is built without the image.
            String path = SplashScreenLoader.class.getResource("/np/app/fixflick/img/splash.png").toExternalForm();

            ctx.log("Loading splash: " + path);

            Image splashimg = new Image(path);

            ctx.log("Loading splash: " + splashimg.getWidth() + " x " + splashimg.getHeight());

            imageView = new ImageView(splashimg);
        } catch (Exception ex) {
            ctx.log(ex);
        }

        StackPane root = new StackPane();

        if (imageView != null) {
            // The image is scaled to exactly 600 by 400 whatever its own size, since both fit
            // dimensions are set.
            imageView.setFitHeight(HEIGHT);
            imageView.setFitWidth(WIDTH);

            root.getChildren().add(imageView);
        }

        return new Scene(root, WIDTH, HEIGHT);

    }

    @Override
    public void handleApplicationNotification(PreloaderNotification notification) {
        System.out.println(notification.toString());

        // Any state-change type hides the window, whether it comes from the launcher's
        // BEFORE_START or from the JavaFX launcher itself; other notifications are only printed.
        if (notification instanceof StateChangeNotification) {
            //Hide on application state change
            splashScreen.hide();
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        //Initialize splash screen
        stage.initStyle(StageStyle.UNDECORATED);
        
        // The style above has to be set before the stage is shown, since JavaFX rejects initStyle
        // on a visible stage.
        splashScreen = stage;
        Scene mainScene = createScene(ContextFactory.getRoot());
        splashScreen.setScene(mainScene);
        splashScreen.show();
    }
}
