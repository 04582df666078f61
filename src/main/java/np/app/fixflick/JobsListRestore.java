/*
 * Picks the files the app opens at start by trying three sources in turn: command-line paths, a
 * Lightroom args file, then the list saved in the database. The first source that yields at least
 * one usable file wins. As a side effect it tells JobPersistor whether the files list may be
 * saved: off for files passed in from outside, on when the stored list is used.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.control.LightroomBridge;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class JobsListRestore extends ContextOwner {

    private final boolean checkCommandLine = true;
    /**
     * Field initializers run after the ContextOwner constructor, so getContext() is available
     * here; the args file is read only on non-Windows systems when the app runs as a Lightroom
     * plugin.
     */
    private final boolean checkArgsFile = !getContext().getTools().osTools.isOsWindows() && ((FxApp) getContext().getApp()).isLightroomPlugin();
    private final boolean checkDb = true;

    public JobsListRestore(IContext ctx) {
        super(ctx);
    }

    /**
     * Example: args {"a.mp4"} where a.mp4 is a readable file returns that one file and turns
     * saving off; args {} with no args file turns saving on and returns whatever the database
     * gives.
     */
    public List<File> getFilesList(String[] commandLineArgs) {
        List<File> files = new ArrayList<>();
        if (checkCommandLine) {
            files = getFilesListFromCommandLine(commandLineArgs);
            if (files.size() > 0) {
                /*
                 files passed on the command line are used instead of the stored list,
                 saving of the files list is disabled
                 */
                JobPersistor.getInstance(getContext()).setSaveFilesList(false);
                return files;
            }
        }

        if (checkArgsFile) {
            files = getFilesListFromArgsFile();
            if (files.size() > 0) {
                JobPersistor.getInstance(getContext()).setSaveFilesList(false);
                return files;
            }

        }

        if (checkDb) {
            // enable saving, the files list is restored from the db
            JobPersistor.getInstance(getContext()).setSaveFilesList(true);
            // When the restorefileslist property is off this returns an empty list, but saving
            // stays enabled.
            files = getFilesListFromDb();
        }
        return files;
    }

    private List<File> getFilesListFromArgsFile() {
        try {
            /*
             use launch args passed from Lightroom plugin as files-list
             */
            File f = new File(new LightroomBridge(getContext()).getLviArgsFilePath());
            if (f.isFile() && f.canRead()) {
                String txt = getContext().getTools().fileTools.readFileAsString(f.getAbsolutePath());
                // One path per line; each line then goes through the same existence and
                // readability filter as command-line arguments.
                String[] args = txt.split("\n");
                return getFilesListFromCommandLine(args);
            } else {
                return new ArrayList<>();
            }

        } catch (Exception ex) {
            // Read errors are logged and treated like a missing file, so the lookup moves on to
            // the database.
            log(ex);
        }
        return new ArrayList<>();
    }

    private List<File> getFilesListFromCommandLine(String[] commandLineArgs) {
        List<File> fromCmdLine = new ArrayList<>();
        // Null entries, missing paths, folders and unreadable files are dropped silently; input
        // order and any duplicates are kept.
        for (String s : commandLineArgs) {
            if (s != null) {
                File f = new File(s);
                if (f.exists() && f.isFile() && f.canRead()) {
                    fromCmdLine.add(f);
                }
            }
        }
        return fromCmdLine;
    }

    private List<File> getFilesListFromDb() {
        boolean restorelist = ((FxApp) getContext().getApp()).getPropertyBool("restorefileslist");
        if (restorelist) {
            return JobPersistor.getInstance(getContext()).loadFilesList();
        } else {
            return new ArrayList<>();
        }
    }
}
