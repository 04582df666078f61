/*
 * Holds a main entry point that takes the launch arguments and does nothing with them.
 */
package np.app.fixflick;

public class FxAppLaunchWithSplash {

    public static void main(String[] args) {
    }
}
