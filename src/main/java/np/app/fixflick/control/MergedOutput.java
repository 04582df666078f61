/*
 * Shows a dialog that edits a Job's merged-output settings: frame size, format, quality, photo
 * display duration, audio removal, music track, volume and fps. The static show method loads the
 * FXML, and setData must hand over the job and flags before init, because initControls reads them.
 * Width, height, quality, format, image duration and audio removal are bound both ways to the job,
 * so edits go straight into it; the volume slider only pushes values through a listener. The last
 * used settings are kept as an XML string in MiscDataStore: they are restored into the controls on
 * init and written back on close and after music changes.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.InputStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.misc.IntStringConverter;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.copypaste.JobXml;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MergedOutput extends PseudoModalDialog {

    /**
     * Returns without showing anything when no job is given; setData runs before show, so the job
     * and flags are in place before the dialog opens.
     */
    public static void show(Job j, boolean hasPhotos, boolean hasDeflickering, Runnable runOnOk) {
        if (j == null)
            return;
        FxRootControl fxrc = FxTools.getInstance(j.getContext())
                .load(AppFace.get().getFxml("MergedOutput"));
        MergedOutput ed = (MergedOutput) fxrc.controller;
        ed.setData(j, hasPhotos, hasDeflickering, runOnOk);
        ed.show(fxrc, JavaApplication.getLabel("merge2"), true);
    }

    @FXML
    public CheckBox fxChkRemAudio;
    @FXML
    public ChoiceBox<String> fxCbFormat;
    @FXML
    public HBox fxHbSlider;
    @FXML
    public HBox fxHbImgDur;
    @FXML
    public HBox fxHbFps;
    @FXML
    public HBox fxHbMusic;
    @FXML
    public HBox fxHbVolume;
    @FXML
    public TextField fxTxtWidth;
    @FXML
    public TextField fxTxtHeight;

    @FXML
    public Label fxLabelQuality;
    @FXML
    public Label fxLbImgDur;
    @FXML
    public Label fxLbWarnNoDeflicker;
    @FXML
    public Label fxLblExpectedFileSize;
    @FXML
    public Label fxLbQualityHint;
    @FXML
    public Hyperlink fxHyMusic;
    @FXML
    public Button fxBtnStart;
    /**
     * Stays null until setData runs. bind, unbind and updateMusicHyperlinkFromJob skip their work
     * while it is null, but the other handlers assume it is set.
     */
    Job job = null;
    private Runnable runOnOk = null;

    protected SliderWithTextField sldtxtQuality;
    protected SliderWithTextField sldTxtImgDur;
    protected SliderWithTextField sldTxtVolume;
    /**
     * Copy of the job's output size taken in setData, restored by the reset button; it stays 1x1
     * only if setData never ran.
     */
    private Size recommendedSize = new Size(1, 1);
    private boolean hasPhotos = false;
    private boolean hasDeflickering = false;

    /**
     * Writes the slider value into the job's audio volume one way only, so a volume change made
     * elsewhere in the job does not move the slider.
     */
    ChangeListener<Number> changeLstOutVol = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            double val = observable.getValue().doubleValue();
            job.getOutputSettings().setAudioVolume(val);
        }
    };

    public MergedOutput(IContext ctx) {
        super(ctx);

    }

    private void bind() {
        if (job != null) {
            // One converter is shared by the width and height fields and is built with the bounds
            // 1 and 10000.
            StringConverter<Number> converterInt = new IntStringConverter(getContext(), 1, 10000);
            PropertyBinding.bindBidirectional(fxTxtWidth.textProperty(), job.metaProps.outWidth,
                    converterInt);
            PropertyBinding.bindBidirectional(fxTxtHeight.textProperty(), job.metaProps.outHeight,
                    converterInt);

            OutputSettings ops = job.getOutputSettings();

            PropertyBinding.bindBidirectional(fxChkRemAudio.selectedProperty(),
                    ops.removeAudioProperty());
            PropertyBinding.bindBidirectional(sldTxtImgDur.fxSlider.valueProperty(),
                    ops.imageOutputAsVideoDurationSProperty());
            PropertyBinding.bindBidirectional(sldtxtQuality.fxSlider.valueProperty(),
                    job.metaProps.outQuality);
            PropertyBinding.bindBidirectional(fxCbFormat.valueProperty(), job.metaProps.outFormat);

            // Volume uses a listener rather than a binding, so unbind has to remove this same
            // listener instance.
            sldTxtVolume.fxSlider.valueProperty().addListener(changeLstOutVol);
        }
    }

    @Override
    protected void close() {
        // The bindings are dropped before saving and closing, so the job keeps its last values but
        // no longer follows the controls.
        unbind();
        saveUsedSettings();
        super.close();
    }

    @FXML
    public void fxHandleBtnBrowseMusic() {
        try {
            FileChooser fileChooser = FileChooserManager.createFileChooser(getContext(), false, false,
                    true);
            File f = fileChooser.showOpenDialog(((FxApp) getContext().getApp()).getMainStage());

            // A cancelled chooser returns null, and a path that no longer exists is ignored; in
            // both cases the current music stays.
            if (f != null && f.exists()) {
                job.getOutputSettings().setMusicStream(f.getAbsolutePath());
                FileChooserManager.saveOpenedDir(getContext(), f, 56);
                updateMusicHyperlinkFromJob();
            }
            // Runs even when nothing was chosen, so the stored settings reflect the dialog's
            // current state either way.
            saveUsedSettings();
        } catch (Exception ex) {
            log(ex);
        }
    }

    @FXML
    public void fxHandleBtnRemoveMusic() {
        // Clears the music path, stores the new state and refreshes the link text.
        job.getOutputSettings().setMusicStream("");
        saveUsedSettings();
        updateMusicHyperlinkFromJob();
    }

    @FXML
    public void fxHandleBtnResetSize() {
        try {
            // Puts back the size the job had when the dialog opened; a failure is only printed.
            job.getOutputSettings().setOutSize(recommendedSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @FXML
    public void fxHandleBtnStart() {
        // Only runs the caller's callback; nothing here closes the dialog or saves settings.
        runOnOk.run();
    }

    @FXML
    public void fxHandleHyMusic() {
        try {
            // The link shows either the music path or a label text; only when that text names an
            // existing file is it opened, and any error is ignored.
            File f = new File(fxHyMusic.getText());
            if (f.exists()) {
                FxBrowser.navigate(getContext(), f.toURI().toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void init() {
        initControls();
    }

    /**
     * Order matters: the sliders must exist before ListOutputHelper and bind use them, and bind
     * must run before restoreUsedSettings so the restored control values flow into the job through
     * the bindings.
     */
    private void initControls() {
        fxChkRemAudio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                    Boolean newValue) {
                // With audio removed, the music and volume rows are disabled; this fires only on a
                // change, so the initial state comes from the restore step.
                fxHbMusic.setDisable(fxChkRemAudio.isSelected());
                fxHbVolume.setDisable(fxChkRemAudio.isSelected());
            }
        });

        initSliders();

        ListOutputHelper loh = new ListOutputHelper(getContext(), fxCbFormat, sldtxtQuality,
                fxLabelQuality, fxLblExpectedFileSize, fxLbQualityHint, job);
        loh.init();

        bind();

        restoreUsedSettings();

        fxHbImgDur.setDisable(!hasPhotos);
        fxLbImgDur.setDisable(!hasPhotos);

        // The helper is built only for its effect on fxHbFps and is not kept; the loop then
        // restyles whatever children it placed there.
        new ListSpeedFpsHelper(null, fxHbFps, job, null);
        for (Node c : fxHbFps.getChildren())
            c.getStyleClass().add("font12");

        // The warning is visible only when the caller reports deflickering.
        fxLbWarnNoDeflicker.setVisible(hasDeflickering);
    }

    private void initSliders() {
        // The quality slider starts from the job's current quality rather than a fixed value.
        sldtxtQuality = SliderWithTextField.create(getContext(), 1, 1, 1, 100,
                job.metaProps.outQuality.get(), 0, true, false, true, 0);
        fxHbSlider.getChildren().add(sldtxtQuality.fxRoot);

        sldtxtQuality.setTextOffsetValue(0);
        sldtxtQuality.fxTextField.getStyleClass().add("font9");
        HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);

        sldTxtImgDur = SliderWithTextField.create(getContext(), 0.1, 0.1, 0.1, 10,
                job.getOutputSettings().getImageOutputAsVideoDurationS(), 0, true, false, false, 1);
        fxHbImgDur.getChildren().add(sldTxtImgDur.fxRoot);

        sldTxtImgDur.setDoubleClickDefaultValue(1);
        sldTxtImgDur.setTextOffsetValue(0);
        sldTxtImgDur.fxTextField.getStyleClass().add("font9");
        HBox.setHgrow(sldTxtImgDur.fxRoot, Priority.ALWAYS);

        // The volume slider starts at 1, and a double-click also resets it to 1.
        sldTxtVolume = SliderWithTextField.create(getContext(), 0.01, 0.01, 0, 1, 1, 0, true, false,
                false, 2);
        sldTxtVolume.setDoubleClickDefaultValue(1);
        sldTxtVolume.setTextOffsetValue(0);
        sldTxtVolume.fxTextField.getStyleClass().add("font9");
        fxHbVolume.getChildren().add(sldTxtVolume.fxRoot);
        HBox.setHgrow(sldTxtVolume.fxRoot, Priority.ALWAYS);

    }

    @Override
    protected boolean isPreventCloseApp() {
        return false;
    }

    /**
     * Parses the stored XML into a temporary OutputSettings, then applies it mostly through the
     * controls, so the bindings copy the values into the job; fps and music have no bound control
     * and are set on the job directly. Any failure, such as no stored option or an unparsable
     * string, leaves the controls as they are except that width and height fall back to 1920 and
     * 1080.
     */
    private void restoreUsedSettings() {
        try {
            OutputSettings os = new OutputSettings(getContext());
            os.setKeepAspectRatio(false);
            JobXml jx = new JobXml(getContext());
            String str = MiscDataStore.getInstance(getContext()).getOption(MiscDataStore.OPT_XML_OUTPUTMERGED);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration is rejected, and that ends in the fallback
            // below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = new StringTools(getContext()).getInputStream(str);
            Document dom = db.parse(is);

            NodeList children = dom.getDocumentElement().getChildNodes();

            // Takes the first child of the root element; saveUsedSettings writes the settings
            // directly inside an xml root with no whitespace, so that child is the settings
            // element.
            jx.parseOutputSettings(children.item(0), os);
            sldtxtQuality.fxSlider.setValue(os.getOutCodec().getQuality());
            fxCbFormat.getSelectionModel().select(os.getOutCodec().getDisplayName());
            sldTxtImgDur.fxSlider.setValue(os.getImageOutputAsVideoDurationS());
            job.getOutputSettings().setOutFps(os.getOutFps());
            fxTxtHeight.setText(os.getOutHeight() + "");
            fxTxtWidth.setText(os.getOutWidth() + "");

            fxChkRemAudio.setSelected(os.isRemoveAudio());
            sldTxtVolume.fxSlider.setValue(os.getAudioVolume());
            job.getOutputSettings().setMusicStream(os.getMusicStream());
            updateMusicHyperlinkFromJob();
        } catch (Exception ex) {
            fxTxtWidth.setText("1920");
            fxTxtHeight.setText("1080");
            log(ex);
        }
    }

    /**
     * Builds a fresh OutputSettings from the job and fills it from the sliders, the format choice
     * and the job's current size, fps, audio and music values, then stores it as XML. Errors are
     * only logged, so a failed save leaves the previous stored string in place.
     */
    private void saveUsedSettings() {
        try {

            OutputSettings os = new OutputSettings(job);
            os.getOutCodec().setQuality((int) sldtxtQuality.fxSlider.getValue());
            os.setOutCodec(OutputCodec.getCodec(fxCbFormat.getSelectionModel().getSelectedItem()));
            os.setImageOutputAsVideoDurationS(sldTxtImgDur.fxSlider.getValue());
            os.setOutFps(job.getOutputSettings().getOutFps());

            OutputSettings ops = job.getOutputSettings();
            os.setOutSize(ops.getOutSize());
            os.setAudioVolume(ops.getAudioVolume());
            os.setRemoveAudio(ops.isRemoveAudio());
            os.setMusicStream(ops.getMusicStream());

            JobXml jx = new JobXml(getContext());
            // The xml wrapper gives restoreUsedSettings a root element whose first child is the
            // settings.
            String str = "<xml>" + jx.getXml(null, os) + "</xml>";

            MiscDataStore.getInstance(getContext()).setOption(MiscDataStore.OPT_XML_OUTPUTMERGED, str);

        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Must run before init. Aspect keeping is switched off on the job, as restore also does on its
     * temporary copy.
     */
    private void setData(Job j, boolean hasPhotos, boolean hasDeflickering, Runnable runOnOk) {
        job = j;
        this.runOnOk = runOnOk;
        this.hasPhotos = hasPhotos;
        this.hasDeflickering = hasDeflickering;

        job.getOutputSettings().setKeepAspectRatio(false);

        Size recos = job.getOutputSettings().getOutSize();
        // Copies width and height into a new Size, so the reset target does not share the object
        // returned by the job.
        recommendedSize = new Size(recos.width, recos.height);
    }

    /**
     * Mirrors bind call for call. It must run before the controls are dropped, or the job's
     * properties would keep references to them.
     */
    private void unbind() {
        if (job != null) {
            PropertyBinding.unbindBidirectional(fxTxtWidth.textProperty(), job.metaProps.outWidth);
            PropertyBinding.unbindBidirectional(fxTxtHeight.textProperty(), job.metaProps.outHeight);

            OutputSettings ops = job.getOutputSettings();

            PropertyBinding.unbindBidirectional(fxChkRemAudio.selectedProperty(),
                    ops.removeAudioProperty());
            PropertyBinding.unbindBidirectional(sldTxtImgDur.fxSlider.valueProperty(),
                    ops.imageOutputAsVideoDurationSProperty());
            PropertyBinding.unbindBidirectional(sldtxtQuality.fxSlider.valueProperty(),
                    job.metaProps.outQuality);
            PropertyBinding.unbindBidirectional(fxCbFormat.valueProperty(), job.metaProps.outFormat);

            sldTxtVolume.fxSlider.valueProperty().removeListener(changeLstOutVol);

        }
    }

    private void updateMusicHyperlinkFromJob() {
        if (job != null) {
            String music = JavaApplication.getLabel("none2");
            OutputSettings ops = job.getOutputSettings();
            // Shows the path only when the file is readable; otherwise the localized none2 label
            // is shown, which fxHandleHyMusic will not open.
            if (ops.isMusicStreamFileReadable())
                music = ops.getMusicStream();
            fxHyMusic.setText(music);
        }
    }
}
