/*
 * Drives a progress dialog that downloads one file as soon as it opens. setData supplies the
 * message, URL, destination, checksum, expected size and completion callback. The constructor
 * registers handlers on FileDownloader's progress and finish observers, and each handler posts its
 * UI work with Platform.runLater. On finish the dialog closes, showing an error dialog first on
 * failure, and then the callback runs. isSuccess reports the outcome and counts a user cancel as
 * failure.
 */
package org.op.tools.fx.dialogs;

import java.net.UnknownHostException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.web.DownloadMd5MismatchException;
import org.op.tools.web.FileDownloader;

public class DownloaderDialog extends PseudoModalDialog2 {

    public static final String FXML = "/org/op/tools/fx/dialogs/DownloaderDialogFxml.fxml";
    
    @FXML public Label fxLblInfo;
    @FXML public ProgressBar fxProgressBar;
    public Runnable callback = null;
    @FXML public Button fxBtn;
    
    private String infoMessage = null;
    private String url = null;
    private String saveTo = null;
    private String md5 = null;
    /**
     * Stays at -1 until setData supplies a size.
     */
    private int size = -1;
    
    FileDownloader fd = null;
    boolean success = false;
    private boolean cancelled = false;
    
    
    public DownloaderDialog(IContext ctx) {
        super(ctx);
        // The downloader and its observers are set up at construction, before any download data
        // exists.
        fd = new FileDownloader(getContext());
        
        fd.observerFinished.add(new Delegs.ExceptionObserver() {
            @Override
            public void invoke(Exception e) {
                handleDownloaderFinished(e);
            }
        });
        
        fd.observerProgress.add(new Delegs.DoubleObserver() {
            @Override
            public void invoke(double d) {
                handleProgress(d);
            }
        });
    }
    
    @Override
    protected void doWhenDialogOpen(){
        
        if(new StringTools(getContext()).isEmpty(infoMessage)) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxLblInfo);
        }
        else {
            fxLblInfo.setText(infoMessage);
        }
        
        // The download starts only here, so setData must be called before the dialog is shown.
        fd.beginDownload(url, saveTo, md5, size, 1);
    }
    
    @FXML
    public void fxHandleBtn() {
        // Setting cancelled before fd.cancel() keeps isSuccess false even if the downloader then
        // reports success.
        cancelled = true;
        fd.cancel();
    }
    
    private void handleDownloaderFinished(final Exception e) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The error dialog is shown before close. In both branches the callback runs after
                // close and after success is set, so it can read isSuccess.
                if(e == null) {
                    fxProgressBar.setProgress(1);
                    success = true;
                    close();
                }
                else {
                    success = false;
                    handleDownloaderFinishedError(e);
                    close();
                }
                if(callback != null) {
                    callback.run();
                }
            }
        });
    }
    
    private void handleDownloaderFinishedError(Exception e) {
        String message = "";
        // Picks the message by exception type. An interruption is reported as a cancel, and a
        // checksum mismatch and an unknown host get their own labels. Anything else gets a generic
        // label plus the exception message.
        if(e instanceof InterruptedException) {
            message = JavaApplication.getLabel("cdlcanc");
        }
        else if(e instanceof DownloadMd5MismatchException) {
            message = JavaApplication.getLabel("cdlerr1") + StringTools.BR + JavaApplication.getLabel("cdlerr2");
        }
        else if(e instanceof UnknownHostException) {
            message = JavaApplication.getLabel("cdlerrhost") + StringTools.BR + e.getMessage();
        }
        else {
            message = JavaApplication.getLabel("cdlerr3") + StringTools.BR + e.getMessage();
        }

        FxDialogs.getInstance(getContext()).error(JavaApplication.getLabel("cdlerr4"), message);
    }
    
    private void handleProgress(final double prog) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                fxProgressBar.setProgress(prog);
            }
        });
    }
    
    public boolean isSuccess() {
        return (!cancelled && success);
    }

    public void setData(String infoMessage, String url, String saveLocation, String md5, int size, Runnable callback) {
        this.infoMessage = infoMessage;
        this.url = url;
        this.saveTo = saveLocation;
        this.md5 = md5;
        this.size = size;
        this.callback = callback;
    }
    
}
