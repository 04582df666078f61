/*
 * Turns a set of dropped files into jobs while showing progress. init calls beginLoad, which stops
 * any players and shows an indeterminate bar. A worker then expands the dropped files into a full
 * list. After an optional FFmpeg check that may strip non-image files, loadFiles creates one job
 * per file on another worker, updating the bar and checking for cancel. The jobs are read through
 * getJobs once the dialog has closed, and files that failed are passed to JobImportErrorDialog.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.meta.FileMetaReader;

public class ImportProgressDialog extends PseudoModalDialog {

    /**
     * Null until the dialog closes; after a cancel it is an empty list.
     */
    private List<Job> readJobs = null;
    
    @FXML
    public ProgressBar fxProgressBar;
    
    @FXML
    public Button fxBtnCancel;
    
    private boolean canceled = false;
    private List<File> draggedFiles = new ArrayList<>();
    
    public ImportProgressDialog(IContext ctx) {
        super(ctx);
    }

    public void beginLoad() {
        // stop any opened media player
        RootScene rs = (RootScene)((FxApp)getContext().getApp()).getMainStage().getScene();
        rs.stopPlayers();
        
        canceled = false;
        if (null != fxProgressBar) {
            // A negative value makes a JavaFX ProgressBar indeterminate while the file list is
            // being built.
            fxProgressBar.setProgress(-1d);
        }
        
        if (draggedFiles == null || draggedFiles.size() == 0) {
            // Nothing was dropped, so the dialog closes at once with empty results.
            close(new ArrayList<Job>(), new ArrayList<String>());
            return;
        }
        
        final List<File> allFiles = new ArrayList<>();
        
        FxTools.getInstance(getContext()).runInWorker(new Runnable() {
            
            @Override
            public void run() {
                List<File> af = getContext().getTools().fileTools.getAllFiles(draggedFiles);
                allFiles.addAll(af);
            }
        }, new Runnable() {
            
            @Override
            public void run() {
                // The check may remove non-image files from allFiles before any jobs are created.
                if (FileMetaReader.ALLOWVIDEO) {
                    ImportFfMpegCheck ffcheck = new ImportFfMpegCheck(getContext(), ((FxApp)getContext().getApp()).getMainStage());
                    ffcheck.checkFfMpeg(allFiles);
                }
                loadFiles(allFiles);
            }
            
        });
    }

    @Override
    protected void close() {
        super.close();
        System.gc();
    }

    private void close(List<Job> jobs, List<String> corruptFiles) {
        // readJobs is set before closing so getJobs already has the result; the error dialog
        // follows the close.
        readJobs = jobs;
        close();
        JobImportErrorDialog.showIfNeeded(corruptFiles, getContext());
    }

    @FXML
    public void fxHandleBtnCancel() {
        // Acts only on the first press. It sets the flag that the loading loop checks after each
        // file and disables the button.
        if (!canceled) {
            canceled = true;
            fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
            fxBtnCancel.setDisable(true);
        }
    }

    public List<Job> getJobs() {
        return readJobs;
    }

    @Override
    protected void init() {
        beginLoad();
    }
    
    @Override
    protected boolean isPreventCloseApp() {
        return true;
    }

    private void loadFiles(final List<File> allFiles) {
        if (null != fxProgressBar) {
            fxProgressBar.setProgress(0d);
        }
        
        final List<Job> jobs = new ArrayList<>();
        final List<String> errorFiles = new ArrayList<>();
        FxTools.getInstance(getContext()).runInWorker(new Runnable() {
            
            @Override
            public void run() {
                final JobFactory jf = JobFactory.getInstance(getContext());
                final JobPersistor jp = JobPersistor.getInstance(getContext());
                int counter = 0;
                for (File f : allFiles) {
                    Job j;
                    try {
                        String name = f.getName();
                        j = null;
                        // A name starting with "MULTI:" becomes a file-collection job named by the
                        // rest of the name. Any other file becomes a job from its absolute path.
                        if (name.startsWith("MULTI:")) {
                            j = jf.getFileCollectionJob(name.replace("MULTI:", ""), jp);
                        }
                        else {
                            j = jf.getJob(f.getAbsolutePath(), jp);
                        }
                        jobs.add(j);
                    } catch (JobCreateException je) {
                        // A failing file is recorded by its exception message, and the loop goes
                        // on with the next file.
                        errorFiles.add(je.getMsg());
                    }
                    // The counter advances for failed files too. Example: with 4 files the bar
                    // moves through 0.25, 0.5, 0.75 and 1.
                    setProgress(allFiles, ++counter);
                    getContext().getTools().threadTools.sleep(100);
                    // Cancelling discards everything gathered so far, so close receives two empty
                    // lists.
                    if (canceled) {
                        jobs.clear();
                        errorFiles.clear();
                        break;
                    }
                }
            }
            
        }, new Runnable() {

            @Override
            public void run() {
                // The final bar update and close are posted to the JavaFX application thread.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        if (null != fxProgressBar) {
                            fxProgressBar.setProgress(1d);
                        }
                        close(jobs, errorFiles);
                    }
                    
                });
            }
            
        });
    }
    
    public void setFiles(List<File> draggedFiles) {
        this.draggedFiles = draggedFiles;
    }

    private void setProgress(final List<File> allFiles, final int i) {
        if (null != fxProgressBar) {
            Platform.runLater(new Runnable() {
                
                @Override
                public void run() {
                    double val = (double)i/(double)allFiles.size();
                    fxProgressBar.setProgress(val);
                }
            });
        }
    }
}
