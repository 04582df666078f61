/*
 * Keeps one RmiLaunch per context and holds a handle to an external process that shutDownRmi can
 * end.
 */
package np.app.fixflick;

import java.io.File;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class RmiLaunch extends ContextOwner {

    private static final SingletonsPerContext<RmiLaunch> theInstances = new SingletonsPerContext<RmiLaunch>();

    /**
     * Lazy lookup per context: the first call for a context creates and registers the instance,
     * and later calls return the same one.
     */
    public static RmiLaunch getInstance(IContext ctx) {
        RmiLaunch vr = theInstances.get(ctx);
        if (vr == null) {
            vr = new RmiLaunch(ctx);
            theInstances.put(ctx, vr);
        }
        return vr;
    }

    /**
     * Stays null until a process is stored, and shutDownRmi checks for that.
     */
    Process oclRmiProcess = null;

    private RmiLaunch(IContext ctx) {
        super(ctx);
    }

    private String getClassPath() {
        String classPath = System.getProperty("java.class.path");
        classPath = classPath + ";" + classPath.replace("fixflick.jar", "data.jar");
        return classPath;
    }

    private String getLibPath() {
        String libPath = System.getProperty("java.library.path");
        try {
            File runningFile = new File(FxApp.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            String path;
            if (runningFile.isDirectory()) {
                path = runningFile.getAbsolutePath();
            } else {
                path = getContext().getTools().fileTools.getPath(runningFile.getAbsolutePath());
                path = path.substring(0, path.length() - 1);
            }
            libPath = libPath + ";" + path;
        } catch (Exception ex) {
        }
        return libPath;
    }

    void shutDownRmi() {
        try {
            if (null != oclRmiProcess) {
                // Kills the process without waiting for it to exit; any exception is swallowed.
                oclRmiProcess.destroyForcibly();
            }
        } catch (Exception ex) {
        }
    }

    void startRmi() {
        if (getContext().getTools().osTools.isOsWindows()) {
        }
    }
}
