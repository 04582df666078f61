/*
 * Checks whether FFmpeg is available before files are imported. If it is missing and the list
 * holds at least one file that is not an image, the user gets a single yes/no question. Unless the
 * answer is 1 and showDialogAndDownload returns true, every non-image file is removed from the
 * caller's list in place. That removal happens inside the dialog handler, not directly in
 * checkFfMpeg.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.video.meta.FileTypes;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class ImportFfMpegCheck extends ContextOwner {
    
    private final Stage parentWindow;

    public ImportFfMpegCheck(IContext ctx, Stage parent) {
        super(ctx);
        parentWindow = parent;
    }
    
    public void checkFfMpeg(List<File> allFiles) {
        boolean installed = (new FfMpegExecutor(getContext())).isFfMpegInstalled();
        if (!installed) {
            for (File f : allFiles) {
                // Null entries are skipped here and are also left in the list by removeVideos.
                if (null == f) {
                    continue;
                }
                String fname = f.getName();
                if (!FileTypes.isImage(fname)) {
                    new StringTools(getContext());
                    FxDialogs.getInstance(getContext()).yesNo(JavaApplication.getLabel("cdlfft"), 
                            JavaApplication.getLabel("cdlffm1")+
                            StringTools.BR+
                            JavaApplication.getLabel("cdlffm2")+ " "+
                            JavaApplication.getLabel("cdlffm3"), 
                            new YesNoCancelDialogHandler() {
                        @Override
                        public void handle(int response) {
                            // Short-circuit: showDialogAndDownload is called only when the
                            // response is 1.
                            if (response != 1 || !showDialogAndDownload()) {
                                removeVideos(allFiles);
                            }
                        }
                        
                    });
                    // Stops at the first non-image file, so one dialog covers the whole list.
                    break;
                }
            }
        }
    }

    /**
     * Matches are collected first and removed with removeAll, so the list is not modified while it
     * is being iterated.
     */
    private void removeVideos(List<File> allFiles) {
        List<File> toRemove = new ArrayList<>();
        for (File f : allFiles) {
            if (null != f && !FileTypes.isImage(f.getName())) {
                toRemove.add(f);
            }
        }
        allFiles.removeAll(toRemove);
    }
    
    private boolean showDialogAndDownload() {
        return false;
    }
}
