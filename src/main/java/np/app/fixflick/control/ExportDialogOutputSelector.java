/*
 * Asks the user for an export destination and returns its absolute path, or null when the dialog
 * is cancelled or the folder is rejected. A folder must be writable and is stored as the last path
 * option, which is offered as the starting folder next time. A file is picked with a save dialog
 * built for the given extension.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.IOException;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;

public class ExportDialogOutputSelector extends ContextOwner
{
  public ExportDialogOutputSelector(final IContext ctx)
  {
    super(ctx);
  }

  private File getInitialDir() throws IOException
  {
    // The user directory is the fallback starting folder.
    final File current=new File(getContext().getTools().osTools.getUserDir());
    try
    {
      final String lastPath = AppOptionsStore.getInstance(getContext()).getOption(AppOptionsStore.OPT_LAST_OPEN_PATH_2);
      final File f = new File(lastPath);
      // A stored path that no longer exists falls back to the user directory, as does any
      // exception while reading or resolving the option.
      if (f == null || !f.exists())
      {
        return current;
      }
      return f.getCanonicalFile();
    }
    catch (final Exception e)
    {
      return current;
    }


  }

  public String getOutFileOrFolder(final boolean selectFolder, final String ext)
  {
    if (selectFolder)
    {
      final DirectoryChooser dc = new DirectoryChooser();
      // Failure to set the initial folder is ignored, and the dialog opens at its default
      // location.
      try{dc.setInitialDirectory(getInitialDir());}catch(Exception ex) {}

      final File f = dc.showDialog(((FxApp)getContext().getApp()).getMainStage());
      // Only a folder that exists and can be written to is accepted and remembered as the last
      // path.
      if (f != null && f.exists() && getContext().getTools().fileTools.canWriteToFolder(f.getAbsolutePath()))
      {
        final String absPath = f.getAbsolutePath();
        AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_LAST_OPEN_PATH_2, absPath);
        return absPath;
      }
      else
      {
        return null;
      }
    }

    // The file branch neither updates the last path option nor checks writability.
    final FileChooser fc = FileChooserManager.createFileChooser(getContext(), ext);
    final File f = fc.showSaveDialog(((FxApp)getContext().getApp()).getMainStage());
    if (f != null)
    {
      return f.getAbsolutePath();
    }
    return null;

  }

}
