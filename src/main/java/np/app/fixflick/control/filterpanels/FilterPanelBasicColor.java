/*
 * Edits a video job's color settings through four slider-with-text controls: exposure, saturation,
 * white-balance temperature and tint. initControls builds the sliders into HBoxes injected from
 * FXML. updateJobFromUi copies the slider values into the JobPartColor returned by getJobPart, and
 * updateUiFromJob copies them back. The white-balance reset and picker handlers write temperature
 * and tint into that job part, refresh the sliders from it, then ask the editor to rebuild its
 * filter cache and redraw the current frame. createHistogram, enableSubControls and
 * setColorLevelsValuesAuto have empty bodies here, and FilterPanelColor overrides them.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.WhiteBalancePickPopup;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;

/**
 * Color filter.
 */
public class FilterPanelBasicColor extends FilterPanelBase {

    public FilterPanelBasicColor(IContext ctx) {
        super(ctx);
    }

    @FXML public GridPane fxGridColor;
    @FXML public HBox fxHboxColorExposure;
    @FXML public HBox fxHbSaturation;
    @FXML public HBox fxHbTemp;
    @FXML public HBox fxHbTint;

    protected SliderWithTextField sldtxtSaturation;

    protected SliderWithTextField sldtxtExposure;

    protected SliderWithTextField sldtxtTemp;
    protected SliderWithTextField sldtxtTint;

    @FXML public StackPane fxSpHist;
    @FXML public CheckBox fxColorChkAuto;

    /**
     * Does nothing in this panel, which has no histogram. Callers can invoke it on any color
     * panel, and FilterPanelColor builds the image in its override.
     */
    public void createHistogram() {
    }

    @Override
    protected void enableSubControls() {
    }

    /**
     * Zeroes temperature and tint, the same values a double-click restores on those sliders.
     * Sliders are refreshed from the job part before the redraw so the panel and the preview
     * agree. Any exception ends the handler without a message.
     */
    @FXML
    public void fxHandleBtnResetWb() {
        try {
            getJobPart().setTemp(0);
            getJobPart().setTint(0);
            updateUiFromJob();
            parent.getEditor().updateFilterCacheAndShowCurrentFrame();
        } catch (Exception e) {
        }
    }

    @FXML
    public void fxHandleBtnWbPicker() {
        // Closes the other popovers first, so the picker's popover is the only one open while it
        // follows the mouse.
        if (parent!=null) {
            parent.closeOpenPops();
        }
        try {
            // Loads the picker popup from FXML and takes its controller. The picker reads image
            // data from the editor's player and is given the same JobPartColor this panel edits,
            // so a pick writes straight into this panel's job part.
            FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("WhiteBalancePickPopup"));
            final WhiteBalancePickPopup wbp = (WhiteBalancePickPopup) fxrc.controller;
            wbp.setImageDataProvider(parent.getEditor().getPlayer());
            wbp.setJobPart(getJobPart());

            PopOverCreator poc = PopOverCreator.getInstance(getContext());
            ((FxApp) getContext().getApp()).setCursor(Cursor.HAND);
            poc.createPopOverFollowingMouse((RootScene) ((FxApp) getContext().getApp()).getMainStage().getScene(), (Node) fxrc.root, wbp, new Runnable() {

                // Runs when the picker popover finishes. It restores the cursor, detaches the
                // image source, and closes all popovers. It then reloads the sliders from the job
                // part, because the picker changed temperature and tint there rather than in the
                // sliders, and redraws the frame.
                @Override
                public void run() {
                    ((FxApp) getContext().getApp()).setCursor(Cursor.DEFAULT);
                    wbp.unsetImageDataProvider();
                    PopOverCreator.getInstance(getContext()).closeAllPops();
                    updateUiFromJob();
                    parent.getEditor().updateFilterCacheAndShowCurrentFrame();
                }

            });

        } catch (Exception e) {
        }

    }

    @Override
    public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
        // Reads the enabled flag from the color part of the job passed in, not from this panel's
        // own jobParts field.
        return jm.getJobParts().getColor().enabledProperty();
    }

    @Override
    protected Control[] getFilterControls() {
        // Lists only the slider nodes, not their text fields.
        return new Control[]{sldtxtExposure.fxSlider, sldtxtSaturation.fxSlider,  sldtxtTemp.fxSlider, sldtxtTint.fxSlider};
    }

    @Override
    protected JobPartColor getJobPart() {
        return jobParts.getColor();
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpColorBasic";
    }

    @Override
    protected void initControls() {
        initSliders();
    }

    /**
     * FXML must have injected the target HBoxes before this runs, since each slider root is added
     * to one of them. Each root then grows to fill its row. A double-click restores 1 for
     * saturation and 0 for exposure, temperature and tint.
     */
    protected void initSliders() {
        // color
        sldtxtSaturation = SliderWithTextField.create(getContext(), 0.01, 0.01, 0, 2, 1, 0, true, false, false, 2);
        sldtxtSaturation.fxSlider.setId("sldsaturation");
        sldtxtSaturation.setDoubleClickDefaultValue(1);
        sldtxtSaturation.setTextOffsetValue(0);
        fxHbSaturation.getChildren().add(sldtxtSaturation.fxRoot);
        HBox.setHgrow(sldtxtSaturation.fxRoot, Priority.ALWAYS);

        sldtxtExposure = SliderWithTextField.create(getContext(), 0.01, 0.01, -4, 4, 0, 0, true, false, false, 2);
        sldtxtExposure.fxSlider.setId("sldexposure");
        sldtxtExposure.setDoubleClickDefaultValue(0);
        sldtxtExposure.setTextOffsetValue(0);
        fxHboxColorExposure.getChildren().add(sldtxtExposure.fxRoot);
        HBox.setHgrow(sldtxtExposure.fxRoot, Priority.ALWAYS);

        sldtxtTemp = SliderWithTextField.create(getContext(), 1, 1, -50, 50, 0, 0, true, false, true, 0);
        sldtxtTemp.fxSlider.setId("sldtemp");
        sldtxtTemp.setDoubleClickDefaultValue(0);
        sldtxtTemp.setTextOffsetValue(0);
        fxHbTemp.getChildren().add(sldtxtTemp.fxRoot);
        HBox.setHgrow(sldtxtTemp.fxRoot, Priority.ALWAYS);

        sldtxtTint = SliderWithTextField.create(getContext(), 1, 1, -50, 50, 0, 0, true, false, true, 0);
        sldtxtTint.fxSlider.setId("sldtint");
        sldtxtTint.setDoubleClickDefaultValue(0);
        sldtxtTint.setTextOffsetValue(0);
        fxHbTint.getChildren().add(sldtxtTint.fxRoot);
        HBox.setHgrow(sldtxtTint.fxRoot, Priority.ALWAYS);

    }

    public void setColorLevelsValuesAuto() {
    }

    @Override
    protected void updateJobFromUi() {
        JobPartColor jp = getJobPart();

        // Exposure is taken straight from the slider's double value and saturation through dblVal.
        // Temperature and tint go through intVal, so the job part stores them as integers.
        double exp = sldtxtExposure.fxSlider.getValue();
        jp.setExposure(exp);

        jp.setSaturation(sldtxtSaturation.dblVal());

        jp.setTemp(sldtxtTemp.intVal());
        jp.setTint(sldtxtTint.intVal());

    }

    /**
     * Pushes the four job-part values back into the sliders. It is the reverse of updateJobFromUi.
     */
    @Override
    protected void updateUiFromJob() {
        JobPartColor jp = getJobPart();
        // sliders
        sldtxtSaturation.set(jp.getSaturation());
        sldtxtTemp.set(jp.getTemp());
        sldtxtTint.set(jp.getTint());
        sldtxtExposure.set(jp.getExposure());
    }

}
