/*
 * Exports audio from a video. A save dialog filtered by the extractor's extension asks for the
 * target, and the chosen folder is remembered under OPT_LAST_OPEN_PATH_2. A SimpleProgress dialog
 * then shows, with a task that extracts the audio into that file. Cancelling the chooser ends the
 * method with nothing shown.
 */
package np.app.fixflick.tools;

import java.io.File;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.SimpleProgress;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.converting.VideoAudioExtractor;

/** Helps to export audio from a file. */
public class AudioExport {
  public void export(final VideoAudioExtractor vae) {
    final IContext ctx = vae.getContext();
    FileChooser fc = FileChooserManager.createFileChooser(ctx, vae.getExtension());
    final File f = fc.showSaveDialog(((FxApp) ctx.getApp()).getMainStage());
    if (f != null) {
      FileChooserManager.saveOpenedDir(ctx, f, AppOptionsStore.OPT_LAST_OPEN_PATH_2);
      FxRootControl fxrc = FxTools.getInstance(ctx).load(AppFace.get().getFxml("SimpleProgress"));
      final SimpleProgress sp = (SimpleProgress) fxrc.controller;
      // The extraction is given to the progress dialog as a Runnable instead of being called here;
      // it must be set before show.
      sp.setRun(new Runnable() {
        public void run() {
          vae.extractAudio(f);
        }
      });
      sp.show(fxrc, JavaApplication.getLabel("export"), false, null);
    }
  }
}
