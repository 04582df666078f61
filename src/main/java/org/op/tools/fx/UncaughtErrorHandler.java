/*
 * Logs a fatal throwable, tries to show it in a dialog, then clears the started-not-closed option,
 * deletes temp files, terminates the thread, process and semaTools helpers and halts the JVM with
 * status 0.
 */
package org.op.tools.fx;

import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.threading.ProcessTools;

/**
 * Handler for uncaught thread errors.
 *
 */
public class UncaughtErrorHandler {

    private static volatile boolean shown = false;

    /**
     * @param ctx Context
     * @param e Fatal error
     */
    public static void show(IContext ctx, Throwable e) {
        // Once the flag is set, further calls return at once.
        if (shown)
            return;

        // With both handlers cleared, a throwable raised during this shutdown no longer reaches
        // the app's handlers.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.currentThread().setUncaughtExceptionHandler(null);

        shown = true;

        ctx.log("\n\n===UNCAUGHT ERROR===\n\n");
        ctx.log(e);
        ctx.log("\n\n====================\n\n");

        try {
           FxDialogs.getInstance(ctx).exceptionInRealDialog( e, true, true);
        } catch (Throwable ex) {
           ex.printStackTrace();
        } finally {
            try {
                AppOptionsStore.getInstance(ctx).setOption( AppOptionsStore.OPT_APP_STARTED_NOT_CLOSED, false );
                ctx.getTools().fileTools.deleteTempFiles();

                ctx.getTools().threadTools.terminate();
                ProcessTools.terminateForcibly(ctx);
                ctx.getTools().semaTools.terminate();

            } finally {
                // In a finally so the JVM halts even if cleanup throws; halt skips shutdown hooks.
                Runtime.getRuntime().halt(0);
            }
        }
    }
}
