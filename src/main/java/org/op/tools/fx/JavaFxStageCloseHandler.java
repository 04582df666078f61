package org.op.tools.fx;

import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;

/**
 * This class handles the intercept of window close events.
 * 
 *
 */
class JavaFxStageCloseHandler extends ContextOwner {

    /**
     * On Mac the first close request within 5000 ms of construction is swallowed, then the timer
     * thread zeroes the counter. Any non-Mac OS skips none.
     */
    private static final int                              DISABLE_SKIP_EVENTS_AFTER_MS = 5000;
    private static final int                              INITIAL_SKIP_MAC             = 1;
    private static final int                              INITIAL_SKIP_WIN             = 0;

    private final JavaFxApplication app;
    private volatile int           skipWindowCloseEvents; // number of close events to ignore (one on Mac, reset after a delay)

    JavaFxStageCloseHandler(JavaFxApplication app) {
        super( app.getContext() );
        this.app = app;

        skipWindowCloseEvents = getInitialSkipEvents();
        if (skipWindowCloseEvents > 0)
            getContext().getTools().threadTools.runInThread(new Runnable(){
                @Override
                public void run() {
                    getContext().getTools().threadTools.sleep(DISABLE_SKIP_EVENTS_AFTER_MS);
                    skipWindowCloseEvents = 0;
                    log("skipWindowCloseEvents=0");
                }
            });
    }

    /**
     * A close is skipped only while closing is not guarded. When it is guarded, the event is
     * consumed at once (the dialog answers later) and the yes/no dialog decides: response 1 closes
     * the window, any other keeps it open.
     */
    void confirmClose(final WindowEvent event) {
        log( "confirmClose(), prevent=" + app.isPreventClose() + ", skip: " + skipWindowCloseEvents + ", event:" + event );

        // skip the initial close events
        if (!app.isPreventClose() && skipWindowCloseEvents > 0) {
            log("consuming close event (skip)");
            skipWindowCloseEvents--;
            event.consume();
        }

        // prevent close ?
        if (app.isPreventClose()) {
            event.consume();
            FxDialogs.getInstance(getContext()).yesNo(JavaApplication.getLabel("areyousure"), JavaApplication.getLabel("quitnowsure"), new YesNoCancelDialogHandler() {
                @Override
                public void handle(int response) {
                    if (response == 1)
                        ((Window) event.getSource()).hide();
                }
            });
        }
    }

    private int getInitialSkipEvents() {
        if (getContext().getTools().osTools.isOsMac())
                return INITIAL_SKIP_MAC;
          else  return INITIAL_SKIP_WIN;
    }
}
