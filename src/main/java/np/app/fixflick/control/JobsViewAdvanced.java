/*
 * Extends the job list with an editor pane and two preset lists. Selecting a job closes the
 * current editor and opens a photo or video editor for the primary selected job in fxHbox. If the
 * view is hidden at that time, the editor opens later, when setShowing(true) is called. Presets
 * are read from storage and split by isFromLpl into two lists, which are rebuilt after saving or
 * importing. The left side can be collapsed with an animation. Feature flags can remove the preset
 * panes at initialize.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetExportImport;
import np.app.fixflick.view.ListCellJobsViewAdvanced;
import np.app.fixflick.view.PresetListCell;

import org.op.tools.app.AppFace;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.misc.ResourceLoader;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;

public class JobsViewAdvanced extends JobsView {

    /**
     * Loaded once, when the class is initialised, and used as the collapse button's graphic when
     * the button has one.
     */
    public static Image IMG_COLLAPSE_LEFT, IMG_COLLAPSE_RIGHT;

    static {
        IMG_COLLAPSE_LEFT = new Image(AppFace.get().getImageResource("icon-tutprev.png").toExternalForm());
        IMG_COLLAPSE_RIGHT = new Image(AppFace.get().getImageResource("icon-tutnext.png").toExternalForm());
    }
    @FXML
    public ListView<Preset> fxLstPresets, fxLstPresetsLqd;
    /**
     * presets holds the stored presets for which isFromLpl is false, and presetsLqd holds the
     * rest. loadPresetList fills both.
     */
    private final ObservableList<Preset> presets = FXCollections.observableArrayList(),
            presetsLqd = FXCollections.observableArrayList();
    @FXML
    public Button fxBtnCollapse;
    @FXML
    public HBox fxHbox;
    @FXML
    public ScrollPane fxSpLeftSide;
    @FXML
    public VBox fxVbLeftSide;
    /**
     * Holds the editor shown in fxHbox, and is null when none is open. closeEditor stops and
     * disposes it.
     */
    private IEditor openEditor = null;
    /**
     * The job whose editor is open. showEditor compares it by identity, so selecting the same job
     * again does not reload the editor.
     */
    Job currentlySelected = null;
    /**
     * Set when the selection changes while the view is hidden. setShowing(true) then opens the
     * editor and clears the flag.
     */
    private boolean showEditorWhenShowing = false;
    @FXML
    public TitledPane fxTpFiles, fxTpPresets, fxTpPresetsLqd;
    private boolean collapsed = false;

    public JobsViewAdvanced(IContext ctx) {
        super(ctx);
    }

    /**
     * Runs its body only while the option is false. The option is set to true before the import,
     * so this runs at most once, even if the import throws. Each imported preset is tagged
     * GROUP_LPL. It is written and appended to plist unless plist already has an LPL preset with
     * the same name. For example, if plist already has an LPL preset named X, an imported X is
     * neither written nor added.
     */
    protected void autoDownloadLpl(List<Preset> plist) {
        AppOptionsStore appopts = AppOptionsStore.getInstance(getContext());
        boolean hasdownloaded = appopts.getOptionBool(AppOptionsStore.OPT_AUTO_LPL_DOWNLOAD);
        if (!hasdownloaded) {
            appopts.setOption(AppOptionsStore.OPT_AUTO_LPL_DOWNLOAD, true);
            String xml = new ResourceLoader(getContext()).getString(AppFace.get().getResourceAsInputStream("lpl.xml"));
            List<Preset> lpl = new PresetExportImport(getContext()).importPresetsFromString(new ArrayList<Preset>(), xml);
            for (Preset lplp : lpl) {
                lplp.setGroup(Preset.GROUP_LPL);
                boolean contains = false;
                for (Preset p : plist) {
                    if (p.isFromLpl() && p.getName().equals(lplp.getName())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    new PresetWriter(getContext()).writeSettings(lplp);
                    plist.add(lplp);
                }

            }
        }
    }

    protected void closeEditor() {
        // Stop comes before dispose. fxHbox is emptied even when no editor was open.
        if (openEditor != null) {
            openEditor.stop();
            openEditor.dispose();
            openEditor = null;
        }

        fxHbox.getChildren().clear();
    }

    @FXML
    public void fxHandleBtnAddPreset() {
        try {
            // Asks for a name, then shows the FiltersCopy dialog in choose-only mode so the user
            // can pick which settings to keep. A null or empty name, or a dialog closed without a
            // choice, saves nothing. Any exception is logged.
            if (openEditor.getFiltersPanel() != null) {
                final String q = JavaApplication.getLabel("csavepresetname");
                FxDialogs.getInstance(getContext()).input(JavaApplication.getLabel("csavepreset"), q, new InputDialogOkHandler() {

                    @Override
                    public void handleOkResponse(HashMap<String, String> responses) {
                        final String response = responses.get(q);
                        if (response != null && response.length() > 0) {
                            FxRootControl fxrc = FxTools.getInstance(JobsViewAdvanced.this.getContext()).load(AppFace.get().getFxml("FiltersCopy"));
                            final FiltersCopy s = (FiltersCopy) fxrc.controller;
                            s.setDoCopy(false);
                            s.show(fxrc, JavaApplication.getLabel("copy"), true, new Runnable() {
                                @Override
                                public void run() {
                                    SettingsCopyChoice scc = s.getMadeChoice();
                                    if (scc == null) {
                                        return;
                                    }

                                    // The editor is read when the dialog closes, not when the
                                    // button was pressed, so its current job is the one saved.
                                    Preset p = new Preset(JobsViewAdvanced.this.getContext(), response, "", getOpenEditor().getFiltersPanel().getJob(), scc);
                                    new PresetWriter(JobsViewAdvanced.this.getContext()).writeSettings(p);
                                    // Re-reads all presets, so the new one shows up in its sorted
                                    // place.
                                    loadPresetList();
                                }
                            });
                        }
                    }
                }, 75.0);
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    @FXML
    public void fxHandleBtnCollapse() {
        // When expanded, the left side animates back to width 282 and full opacity. When
        // collapsed, both width and opacity go to 0. If the button has no graphic, the arrow is
        // switched by changing its id.
        collapsed = !collapsed;
        double w = 282;
        double o = 1;
        if (collapsed) {
            w = 0;
            o = 0;
            if (fxBtnCollapse.getGraphic() != null) {
                FxTools.getInstance(getContext()).setButtonImage(fxBtnCollapse, IMG_COLLAPSE_RIGHT);
            } else {
                fxBtnCollapse.setId("btncollapseadvlist_right");
            }
        } else {
            if (fxBtnCollapse.getGraphic() != null) {
                FxTools.getInstance(getContext()).setButtonImage(fxBtnCollapse, IMG_COLLAPSE_LEFT);
            } else {
                fxBtnCollapse.setId("btncollapseadvlist_left");
            }
        }

        FxAnimations.animatePrefWidthAndOpacity(fxSpLeftSide, w, o);
    }

    @FXML
    public void fxHandleBtnExportAll() {
        // Exports only the presets not from LPL. presetsLqd is not included.
        new PresetExportImport(getContext()).exportPresets(presets);
    }

    @FXML
    public void fxHandleBtnImport() {
        // Each imported preset is written before the lists are refreshed. loadPresetList then
        // clears presets and rebuilds it from storage, so the list ends up showing what was
        // written, not the result of addAll.
        List<Preset> imported = new PresetExportImport(getContext()).importPresetsFromFile(presets);
        PresetWriter w = new PresetWriter(getContext());
        for (Preset p : imported) {
            w.writeSettings(p);
        }
        presets.addAll(imported);
        loadPresetList();
    }

    @FXML
    public void fxHandleBtnPresetsLqdBrowse() {

        // Needs an open editor, because the dialog works on that editor and its job.
        if (openEditor == null) {
            return;
        }
        FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("LplPreviewDialog"));
        final LplPreviewDialog sp = (LplPreviewDialog) fxrc.controller;
        sp.setData(openEditor, openEditor.getJob(), presetsLqd, this);
        sp.show(fxrc, JavaApplication.getLabel("presetslqd"), false, null);
    }

    @Override
    protected Collection<ListWidgetJobsView> getAllWidgets() {
        return ListCellJobsViewAdvanced.getAllWidgets();
    }

    @Override
    protected ListCell<Job> getListCellFactory() {
        return new ListCellJobsViewAdvanced(this);
    }

    @Override
    protected SelectionMode getListSelectionMode() {
        return SelectionMode.MULTIPLE;
    }

    public IEditor getOpenEditor() {
        return openEditor;
    }

    @Override
    protected ListWidgetJobsView getWidget(final Job job) {
        return ListCellJobsViewAdvanced.getWidget(job);
    }

    @Override
    protected synchronized void handleListSelectionChanged() {
        super.handleListSelectionChanged();
        if (isShowing) {
            linkNavigator();
            showEditor();
        } else {
            showEditorWhenShowing = true;
        }
    }

    @Override
    @FXML
    public void initialize() {
        // The base setup of the list and undo recorder runs first. The preset lists are filled and
        // the saved pane states restored before any pane is removed by feature flag.
        super.initialize();
        setPresetList();
        initTitledPanesExpandedStateRestore();

        IAppFeatures feat = ((FxApp) getContext().getApp()).getFace().getFeatures();
        boolean hasLpl = feat.hasFeature("lpl");
        if (!hasLpl) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxTpPresetsLqd);
        }

        boolean hasPresets = feat.hasFeature("userpresets");
        if (!hasPresets) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxTpPresets);
        }

        // disarm feature "TitledPane collaps" when just "Files" remains.
        try {
            // With only the Files pane left, it is made non-collapsible. An exception, for example
            // when the pane has no parent, leaves it as it is.
            if (fxTpFiles.getParent().getChildrenUnmodifiable().size() == 1) {
                fxTpFiles.setCollapsible(false);
            }
        } catch (Exception e) {
        }
    }

    private void initTitledPanesExpandedStateRestore() {
        ValueRestore vs = ValueRestore.getInstance(getContext());
        // Ties the expanded state of each preset pane to a stored value under the given key.
        vs.bind(fxTpPresets, "JobsAdvancedPanel.fxTpPresets");
        vs.bind(fxTpPresetsLqd, "JobsAdvancedPanel.fxTpPresetsLqd");
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    public void linkNavigator() {
        try {
            // Looks up the widget of the primary selected job and casts it. Any exception, such as
            // a failed cast, is swallowed.
            Job selected = fxListJobs.getSelectionModel().getSelectedItem();
            ListWidgetJobsViewAdvanced widget = (ListWidgetJobsViewAdvanced) getWidget(selected);

        } catch (Exception e) {
        }
    }

    void loadPresetList() {

        // Order matters: the one-time LPL import adds to plist before sorting, and both lists are
        // cleared and refilled only after sorting, so each keeps the sorted order.
        List<Preset> plist = new PresetReader(getContext()).readPresets();
        autoDownloadLpl(plist);
        Preset.sort(plist);
        presets.clear();
        presetsLqd.clear();
        for (Preset p : plist) {
            if (!p.isFromLpl()) {
                presets.add(p);
            } else {
                presetsLqd.add(p);
            }
        }
    }

    protected void openEditor(Job selected) {
        Pane root = null;
        // Image inputs get a PhotoEditor and all other inputs a VideoEditor. Either way the loaded
        // root must be a Pane.
        if (selected.getInputFile().isImage()) {
            FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("PhotoEditor"));
            PhotoEditor pe = (PhotoEditor) fxrc.controller;
            openEditor = pe;
            root = (Pane) fxrc.root;
        } else {
            FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("VideoEditor"));
            VideoEditor ve = (VideoEditor) fxrc.controller;
            openEditor = ve;
            root = (Pane) fxrc.root;
        }

        // The jobs view is set before setJob so the editor can use it while loading the job.
        openEditor.setJobsView(this);
        // On success the editor root grows to fill fxHbox. On failure the editor is disposed and
        // the selection cleared, which goes through the selection listener again.
        if (openEditor.setJob(selected)) {
            root.setMaxHeight(Double.MAX_VALUE);
            root.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(root, Priority.ALWAYS);

            fxHbox.getChildren().clear();
            fxHbox.getChildren().add(root);
        } else {
            openEditor.dispose();
            openEditor = null;
            fxListJobs.getSelectionModel().clearSelection();
        }
    }

    @Override
    public void removeJob(Job jm) {
        // After the base removal, selectFirst runs again, so index 0 is chosen when nothing is
        // left selected.
        super.removeJob(jm);
        fxListJobs.getSelectionModel().select(-1);
        selectFirst();
    }

    /**
     * Only replaces the reference. Stopping or disposing an earlier editor is left to the caller.
     */
    public void setEditor(IEditor editor) {
        this.openEditor = editor;
    }

    private void setPresetList() {
        // Each preset list is set up only if FXML injected it, with single selection and
        // PresetListCell cells. Both are filled by one loadPresetList call at the end.
        if (null != fxLstPresets) {
            fxLstPresets.setCellFactory(new Callback<ListView<Preset>, ListCell<Preset>>() {
                @Override
                public ListCell<Preset> call(ListView<Preset> param) {
                    return new PresetListCell(JobsViewAdvanced.this);
                }
            });

            fxLstPresets.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

            fxLstPresets.setItems(presets);

        }

        if (null != fxLstPresetsLqd) {
            fxLstPresetsLqd.setCellFactory(new Callback<ListView<Preset>, ListCell<Preset>>() {
                @Override
                public ListCell<Preset> call(ListView<Preset> param) {
                    return new PresetListCell(JobsViewAdvanced.this);
                }
            });

            fxLstPresetsLqd.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

            fxLstPresetsLqd.setItems(presetsLqd);
        }

        loadPresetList();
    }

    @Override
    public void setShowing(boolean show) {
        // The base call updates isShowing and the thumbnails first. The scroll and the deferred
        // editor opening depend on that updated flag.
        super.setShowing(show);

        if (isShowing) {
            scrollListToSelectedItem();
            if (showEditorWhenShowing) {
                showEditorWhenShowing = false;
                linkNavigator();
                showEditor();
            }
        }
    }

    private void showEditor() {
        // Runs under a wait cursor. A null selection just closes the editor. The same job as
        // before leaves the open editor as it is.
        FxTools.getInstance(getContext()).runWithWaitCursor(new Runnable() {
            @Override
            public void run() {
                Job selected = fxListJobs.getSelectionModel().getSelectedItem();

                if (selected != currentlySelected) {
                    currentlySelected = selected;

                    closeEditor();
                    if (currentlySelected != null) {
                        openEditor(currentlySelected);
                    }
                }
            }
        }, getContext());
    }
}
