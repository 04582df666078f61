/*
 * Dialog for building a file-collection project from a folder's images, or for editing an existing
 * one. show loads the FXML, sizes it to the main stage and calls setData before showing. When the
 * dialog opens, the name is filled in and locked for an existing job, and two tile panes are
 * filled. One pane holds the current project files, all checked. The other holds the supported
 * images found under the start folder. Each tile gets its checkbox at once, while its thumbnail
 * loads on a background executor and is added on the UI thread. OK removes unchecked existing
 * files, adds checked new ones, creates and registers a job if none exists, and refreshes the
 * mosaic thumbnail.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;

import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxLoadedImagesCache;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.FileCollectionJob;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.tools.FxCvTools;

public class ImportFolderDialog extends PseudoModalDialog2 {

    /**
     * Thumbnail fit box of 150x120. Each tile is sized 150 in both width and height.
     */
    private static final int IMGFITW = 150;
    private static final int IMGFITH = 120;

    public static void show(final IContext ctx, final FileCollectionJob job, final File startFolder, final IRootPaneProjects rootPane) {
        // Example: a main stage 900 high gives 700. A stage 500 high gives 300, which the max
        // raises to 400.
        double containerPrefHeight = Math.max(400, (int)(((FxApp)ctx.getApp()).getMainStage().getHeight()-200d));

        String fxmlContainer = AppFace.get().getFxml("ImportFolderDialog");
        FxRootControl fxrcContainer = FxTools.getInstance(ctx).load(fxmlContainer);
        ImportFolderDialog ifd = (ImportFolderDialog)fxrcContainer.controller;
        FxTools.getInstance(ctx).setAllHeights((Region)fxrcContainer.root, containerPrefHeight);
        // setData must run before show so the job, folder and root pane are in place when the
        // dialog opens.
        ifd.setData(job, startFolder, rootPane);
        ifd.show(fxrcContainer, JavaApplication.getLabel("openfldr"), false);
    }

    private FxTools fxtools = FxTools.getInstance(getContext());
    private FxCvTools fxcvtools = FxCvTools.getInstance(getContext());
    private File startFolder;
    private FileCollectionJob job;
    private IRootPaneProjects rootPane;
    
    @FXML
    public VBox fxVbExist;
    @FXML
    public Label fxLblFolderName;
    @FXML
    public TextField fxTxtProjName;
    @FXML
    public CheckBox fxChkSubfolders;
    @FXML
    public TilePane fxTpNewFiles;
    @FXML
    public TilePane fxTpExistFiles;
    @FXML
    public Button fxBtnBrowse;
    
    
    /**
     * Each list parallels its tile pane. Every checkbox holds its file's absolute path as user
     * data, which getSelectedFiles reads back.
     */
    List<CheckBox> lstNewFileCheckBoxes = new ArrayList<>();
    List<CheckBox> lstExistFileCheckBoxes = new ArrayList<>();
    
    /**
     * Shared cache of loaded thumbnails keyed by File, filled by getImage from the executor
     * threads.
     */
    FxLoadedImagesCache cachedImages = FxLoadedImagesCache.getInstance(getContext());
    
    public ImportFolderDialog(final IContext ctx) {
        super(ctx);
    }

    @FXML
    public void fxHandleBtnAll() {
        selectAll(true);
    }

    @FXML
    public void fxHandleBtnBrowse() {
        ExportDialogOutputSelector dlg = new ExportDialogOutputSelector(getContext());
        // A null result means no folder was chosen, and the dialog is left as it was.
        String folder = dlg.getOutFileOrFolder(true, null);
        if (folder != null) {
            setStartFolder(new File(folder));
            initNewFilesList();
        }
    }

    @FXML
    public void fxHandleBtnCancel() {
        close();
    }

    @FXML
    public void fxHandleBtnNone() {
        selectAll(false);
    }

    @FXML
    public void fxHandleBtnOk() {
        // Rejects an empty trimmed name. When no job exists yet, it also rejects a name already
        // used by another job. Either case marks the field red and stops; an existing job skips
        // the duplicate check.
        String name = fxTxtProjName.getText().trim();
        if (name.length() <= 0 || (JobFactory.getInstance(getContext()).existsJobWithName(name) && job == null)) {
            fxTxtProjName.setStyle("-fx-border-color:red;");
            return;
        }
        
        // Removals are applied before the new-file check, so an existing job whose files were all
        // unchecked must receive at least one new file.
        removeExistingFiles();
        
        boolean mustSelectNewFiles = (job == null || job.getProjectFiles().size() < 1);
        List<String> selectedNewFiles = getSelectedFiles(lstNewFileCheckBoxes);
        if (mustSelectNewFiles && selectedNewFiles.size() <= 0) {
            fxTpNewFiles.setStyle("-fx-border-color:red;-fx-border-radius:8;");
            return;
        }
        
        if (selectedNewFiles.size() > 0) {
            boolean isnew = false;
            if (job == null) {
                isnew = true;
                job = JobFactory.getInstance(getContext()).getFileCollectionJob(fxTxtProjName.getText(), JobPersistor.getInstance(getContext()));
            }
            job.addProjectFiles(selectedNewFiles);
            if (isnew) {
                rootPane.addJobs(Arrays.asList(new Job[]{job}), true);
            }
        }
        
        // job is non-null here: when it started null, mustSelectNewFiles forced at least one
        // selected file, so the branch above created it.
        job.updateMosaicThumbnail();
        
        close();
    }

    @FXML
    public void fxHandleChkSubfolders() {
        initNewFilesList();
    }

    @FXML
    public void fxHandleNameKeyTyped() {
        fxTxtProjName.setStyle("");
    }

    @Override
    protected void doWhenDialogOpen() {
        if (job != null) {
            fxTxtProjName.setText(job.getInputFile().getFileName());
        }
        
        // An existing project's name cannot be edited.
        fxTxtProjName.setDisable(job != null);
        
        initExistFilesList();
        initNewFilesList();
    }

    /**
     * Builds the tile synchronously and loads its thumbnail asynchronously. The box starts checked
     * only if its absolute path is in alreadySelected. Clicking it clears any red border on the
     * pane.
     */
    private void addFileCheckbox(final File f, List<String> alreadySelected, ExecutorService readThumbsExec, final TilePane pane, final List<CheckBox> checkboxes) {
        String absPath = f.getAbsolutePath();
        final Tooltip tt1 = new Tooltip(absPath);

        VBox vb = new VBox();
        vb.setSpacing(5d);
        vb.setAlignment(Pos.BOTTOM_CENTER);
        fxtools.setAllWidthsHeights(vb, (double)IMGFITW);
        final CheckBox chk = new CheckBox(f.getName());
        chk.setUserData(absPath);
        chk.setSelected(alreadySelected.contains(absPath));
        chk.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                pane.setStyle("");
            }
            
        });
        
        vb.getChildren().add(chk);
        Tooltip.install(chk, tt1);
        
        checkboxes.add(chk);
        pane.getChildren().add(vb);
        
        readThumbsExec.submit(new Runnable() {
            
            @Override
            public void run() {
                // closed is inherited from the dialog; queued loads are skipped once the dialog
                // has closed.
                if (closed) {
                    return;
                }
                final Image img = getImage(f);
                fxtools.runInUiThread(new Runnable() { 

                    @Override
                    public void run() {
                        // New files without a usable image are removed from the pane and the checkbox
                        // list, so they can never be selected. Existing project files stay listed.
                        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
                            // Reference comparison decides which list the tile belongs to.
                            if (checkboxes != lstExistFileCheckBoxes) {
                                FxTools.getInstance(getContext()).removeNodeFromParent(vb);
                                chk.setSelected(false);
                                checkboxes.remove(chk);
                            }
                            return;
                        }
                        
                        ImageView iv = fxtools.getImageView(img, (double)IMGFITW, (double)IMGFITH);
                        Tooltip.install(iv, tt1);
                        vb.getChildren().add(0, iv);

                    }

                });
            }
            
        });
    }

    /**
     * Runs on an executor thread. On a cache miss, the file is loaded at thumbnail size and the
     * result is stored under its File key.
     */
    private Image getImage(File f) {
        if (cachedImages.getCache().containsKey(f)) {
            return cachedImages.getCache().get(f);
        }
        
        Image img = fxcvtools.loadImage(f, IMGFITW, IMGFITH);
        cachedImages.getCache().put(f, img);
        return img;
    }

    private List<String> getSelectedFiles(List<CheckBox> lstCheckBoxes) {
        List<String> files = new ArrayList<>();
        for (CheckBox chk : lstCheckBoxes) {
            if (chk.isSelected()) {
                files.add((String)chk.getUserData());
            }
        }
        return files;
    }

    /**
     * The project's own paths serve as alreadySelected, so every existing file starts checked. Its
     * thumbnails load on a single-thread executor.
     */
    private void initExistFilesList() {
        if (job == null) {
            return;
        }
        
        ExecutorService readThumbsExec = getContext().getTools().threadPool.getExecutor("importfolderdialogexistthumbs", 1, true);

        List<File> existingFiles = job.getProjectFilesAsFiles();
        List<String> existingStr = job.getProjectFiles();
        
        fxTpExistFiles.getChildren().clear();
        lstExistFileCheckBoxes.clear();
        
        for (File f : existingFiles) {
            addFileCheckbox(f, existingStr, readThumbsExec, fxTpExistFiles, lstExistFileCheckBoxes);
        }
    }
    
    /**
     * Current selections are read before the pane is cleared, so checks survive a rebuild caused
     * by toggling subfolders or browsing. Thumbnails load on a two-thread executor.
     */
    private void initNewFilesList() {
        ExecutorService readThumbsExec = getContext().getTools().threadPool.getExecutor("importfolderdialognewthumbs", 2, true);

        List<String> alreadySelected = getSelectedFiles(lstNewFileCheckBoxes);
        fxTpNewFiles.getChildren().clear();
        lstNewFileCheckBoxes.clear();
        
        List<File> files = getContext().getTools().fileTools.getAllFiles(
                startFolder, 
                CvTools.getInstance(getContext()).getSupportedImageExtensionsArr(), 
                fxChkSubfolders.isSelected()
            );
        for (File f : files) {
            addFileCheckbox(f, alreadySelected, readThumbsExec, fxTpNewFiles, lstNewFileCheckBoxes);
        }
    }

    private void removeExistingFiles() {
        if (job == null) {
            return;
        }
        List<String> selectedFiles = getSelectedFiles(lstExistFileCheckBoxes);
        List<String> projectFiles = job.getProjectFiles();
        // Every existing box starts checked and none is ever removed, so a smaller count means at
        // least one was unchecked.
        if (selectedFiles.size() != projectFiles.size()) { // did we remove any?
            job.setProjectFiles(selectedFiles);
        }
    }

    /**
     * Affects only the new-file boxes; existing project files are left as they are.
     */
    private void selectAll(boolean b) {
        for (CheckBox chk : lstNewFileCheckBoxes) {
            chk.setSelected(b);
        }
    }
    
    private void setData(final FileCollectionJob fcj, final File fldr, IRootPaneProjects rpp) {
        this.job = fcj;
        this.rootPane = rpp;
        setStartFolder(fldr);
        if (job == null) {
            // Without a job there is nothing existing to show, so that whole section is removed.
            fxtools.removeNodeFromParent(fxVbExist);
        }
    }

    private void setStartFolder(File fldr) {
        this.startFolder = fldr;
        // With a folder given, the browse button is removed and the path is shown. A null folder
        // keeps the button so the user can pick one.
        if (startFolder != null) {
            fxtools.removeNodeFromParent(fxBtnBrowse);
            fxLblFolderName.setText(fldr.getAbsolutePath());
        }
    }
}
