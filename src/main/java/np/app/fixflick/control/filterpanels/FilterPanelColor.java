/*
 * Extends the basic color panel with further controls. It adds shadow and highlight recovery,
 * shadow and highlight tint colors with strength sliders, black and white points, a vignette, a
 * three-thumb levels slider, and an auto-levels checkbox fed by the video analysis histogram.
 * initControls builds the color pickers, then the sliders (the base ones first), then the levels
 * slider and its listeners. Both sync methods call the base version first and then handle the
 * extra controls. Each sync ends by building the histogram image if it is still missing and by
 * repainting the two strength-slider tracks as gradients toward the picked colors.
 */
package np.app.fixflick.control.filterpanels;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.TripleSliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.analyzer.MinMax;
import org.op.video.job.jobparts.JobPartColor;

/**
 * Color filter.
 */
public class FilterPanelColor extends FilterPanelBasicColor {

    public FilterPanelColor(IContext ctx) {
        super(ctx);
    }

    /**
     * Holds the low, mid and high levels values. updateJobFromUi writes all three to the job part
     * at once.
     */
    private TripleSliderWithTextField fxColorSldLevels;

    @FXML public ImageView fxColorImgHistogram;

    @FXML public Hyperlink fxColorHypHistNotYet;
    @FXML public HBox fxHbCpShadow;
    @FXML public HBox fxHbCpHighlight;
    @FXML public HBox fxHbColShadowStr;
    @FXML public HBox fxHbColHlStr;
    @FXML public HBox fxHbWhitePoint;
    @FXML public HBox fxHbBlackPoint;
    @FXML public HBox fxColorLevelsHbox;
    @FXML public HBox fxHboxColorShadow;
    @FXML public HBox fxHboxColorHighlight;
    @FXML public HBox fxHbVignette;

    private SliderWithTextField sldtxtWhitePoint;
    private SliderWithTextField sldtxtBlackpoint;
    private SliderWithTextField sldTxtVignette;
    private SliderWithTextField sldtxtShadow;
    private SliderWithTextField sldtxtHighlight;
    private SliderWithTextField sldtxtShadowColStr;
    private SliderWithTextField sldtxtHighlightColStr;

    private ColorPicker cpShadow;
    private ColorPicker cpHighlight;

    /**
     * Caches the histogram image. It stays null until HistogramCreator returns an image, so
     * createHistogram retries on every sync until analysis data yields one. This class never
     * clears it once set.
     */
    private Image jobHistogram = null;

    @Override
    public void createHistogram() {
        // Builds the histogram only while the cache is empty. Once an image exists, later calls do
        // nothing.
        if (jobHistogram == null) {
            jobHistogram = new HistogramCreator().createHistogramImage(jobModel);
            fxColorImgHistogram.setImage(jobHistogram);
            // Shows either the histogram image or the "not yet" hyperlink, never both. The
            // hyperlink gives the user a way to start analysis.
            fxColorImgHistogram.setVisible(jobHistogram != null);
            fxColorHypHistNotYet.setVisible(jobHistogram == null);
        }
    }

    @Override
    protected void enableSubControls() {
    }

    @FXML
    public void fxHandleColorHypHistNotYet() {
        // Asks the parent to analyze the video. The auto-levels checkbox also calls this when no
        // histogram min/max exists yet.
        parent.analyzeVideo(false, true);
    }

    @Override
    protected Control[] getFilterControls() {
        // Unlike the base list, this one includes the auto-levels checkbox and both color pickers
        // alongside the sliders.
        return new Control[]{sldtxtExposure.fxSlider, fxColorChkAuto, fxColorSldLevels.fxSlider,
                    sldtxtSaturation.fxSlider,
                    sldtxtTemp.fxSlider,
                    sldtxtShadow.fxSlider, sldtxtHighlight.fxSlider, sldtxtShadowColStr.fxSlider, sldtxtHighlightColStr.fxSlider,
                    sldtxtTint.fxSlider,
                    cpHighlight, cpShadow,
                    sldtxtWhitePoint.fxSlider, sldtxtBlackpoint.fxSlider, sldTxtVignette.fxSlider};
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpColor";
    }

    private void initColorPickers() {
        // color pickers
        cpShadow = FxTools.getInstance(getContext()).createColorPicker(getContext(), fxHbCpShadow, false);
        cpHighlight = FxTools.getInstance(getContext()).createColorPicker(getContext(), fxHbCpHighlight, false);
    }

    @Override
    protected void initControls() {
        initColorPickers();

        initSliders();

        // the rest

        initMisc();

    }

    private void initMisc() {
        // The levels slider starts at 0, 0.5 and 1. These are the same values
        // setColorLevelsValueNull writes when auto-levels is turned off.
        fxColorSldLevels = TripleSliderWithTextField.create(getContext(), 0.01, 0.01, 0, 1, 0, 0.5, 1, 0, true, false, 2);
        fxColorLevelsHbox.getChildren().add(fxColorSldLevels.fxRoot);
        HBox.setHgrow(fxColorSldLevels.fxRoot, Priority.ALWAYS);

        // Keeps the histogram's fit width 14 less than the slider's width so it lines up under the
        // slider. For example, a slider 314 wide gives a histogram fit width of 300.
        fxColorSldLevels.fxSlider.widthProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fxColorImgHistogram.fitWidthProperty().set(newValue.doubleValue() - 14);
            }
        });
        // Sets the width once now, because the listener fires only on later changes. If the slider
        // has no width yet, the result is at most zero, and ImageView then uses the image's own
        // width.
        fxColorImgHistogram.fitWidthProperty().set(fxColorSldLevels.fxSlider.widthProperty().doubleValue() - 14);

        // The request flag is stored on every change, even a nested one. The isAdjusting guard
        // matters because setColorLevelsValuesAuto calls updateUiFromJob, which calls setSelected
        // on this checkbox. If that changes the value, the listener re-enters while the flag is
        // set and skips the levels work.
        fxColorChkAuto.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                getJobPart().setAutoLevelsRequested(newValue);
                if (!isAdjusting) {
                    isAdjusting = true;
                    if (newValue) {
                        // With a histogram min/max already available, auto levels apply at once.
                        // Without one, analysis is started through the hyperlink handler.
                        if (jobModel.getAnalysisData().getHistogramMinMax() != null) {
                            setColorLevelsValuesAuto();
                        } else {
                            fxHandleColorHypHistNotYet();
                        }
                    } else {
                        // Unchecking auto levels resets the levels to 0, 0.5 and 1 rather than
                        // keeping the auto values.
                        setColorLevelsValueNull();
                    }
                    isAdjusting = false;
                    // Runs after the guard is cleared, so a checkbox change this refresh causes is
                    // handled as a fresh change.
                    updateUiFromJob();
                }
            }
        });
    }

    /**
     * Base sliders are built first, then seven more. A double-click restores 0 on each of the
     * seven except the white point, which restores 255.
     */
    @Override
    protected void initSliders() {
        super.initSliders();

        sldtxtShadow = SliderWithTextField.create(getContext(), 1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtShadow.fxSlider.setId("sldshadow");
        sldtxtShadow.setDoubleClickDefaultValue(0);
        sldtxtShadow.setTextOffsetValue(0);
        fxHboxColorShadow.getChildren().add(sldtxtShadow.fxRoot);
        HBox.setHgrow(sldtxtShadow.fxRoot, Priority.ALWAYS);

        sldtxtHighlight = SliderWithTextField.create(getContext(), 1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtHighlight.fxSlider.setId("sldhighlight");
        sldtxtHighlight.setDoubleClickDefaultValue(0);
        sldtxtHighlight.setTextOffsetValue(0);
        fxHboxColorHighlight.getChildren().add(sldtxtHighlight.fxRoot);
        HBox.setHgrow(sldtxtHighlight.fxRoot, Priority.ALWAYS);

        sldtxtShadowColStr = SliderWithTextField.create(getContext(), 1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtShadowColStr.fxSlider.setId("sldshadowsat");
        sldtxtShadowColStr.setDoubleClickDefaultValue(0);
        sldtxtShadowColStr.setTextOffsetValue(0);
        fxHbColShadowStr.getChildren().add(sldtxtShadowColStr.fxRoot);
        HBox.setHgrow(sldtxtShadowColStr.fxRoot, Priority.ALWAYS);

        sldtxtHighlightColStr = SliderWithTextField.create(getContext(), 1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtHighlightColStr.fxSlider.setId("sldhighlightsat");
        sldtxtHighlightColStr.setDoubleClickDefaultValue(0);
        sldtxtHighlightColStr.setTextOffsetValue(0);
        fxHbColHlStr.getChildren().add(sldtxtHighlightColStr.fxRoot);
        HBox.setHgrow(sldtxtHighlightColStr.fxRoot, Priority.ALWAYS);

        sldtxtBlackpoint = SliderWithTextField.create(getContext(), 1, 1, 0, 255, 0, 0, true, false, true, 0);
        sldtxtBlackpoint.fxSlider.setId("sldblackwhitepoint");
        sldtxtBlackpoint.setDoubleClickDefaultValue(0);
        sldtxtBlackpoint.setTextOffsetValue(0);
        fxHbBlackPoint.getChildren().add(sldtxtBlackpoint.fxRoot);
        HBox.setHgrow(sldtxtBlackpoint.fxRoot, Priority.ALWAYS);

        // The white point starts at 255, and the black point starts at 0.
        sldtxtWhitePoint = SliderWithTextField.create(getContext(), 1, 1, 0, 255, 255, 0, true, false, true, 0);
        sldtxtWhitePoint.fxSlider.setId("sldblackwhitepoint");
        sldtxtWhitePoint.setDoubleClickDefaultValue(255);
        sldtxtWhitePoint.setTextOffsetValue(0);
        fxHbWhitePoint.getChildren().add(sldtxtWhitePoint.fxRoot);
        HBox.setHgrow(sldtxtWhitePoint.fxRoot, Priority.ALWAYS);

        sldTxtVignette = SliderWithTextField.create(getContext(), 1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldTxtVignette.fxSlider.setId("sldvignette");
        sldTxtVignette.setDoubleClickDefaultValue(0);
        sldTxtVignette.setTextOffsetValue(0);
        fxHbVignette.getChildren().add(sldTxtVignette.fxRoot);
        HBox.setHgrow(sldTxtVignette.fxRoot, Priority.ALWAYS);

    }

    /**
     * Writes levels of 0, 0.5 and 1 into the job part and refreshes the whole panel, including the
     * three-thumb slider.
     */
    private void setColorLevelsValueNull() {
        getJobPart().setLevels(0, 0.5, 1);
        updateUiFromJob();
    }

    /**
     * When analysis has a histogram min/max, the job part derives its levels from it and the
     * sliders are refreshed. Otherwise only the flag is set, and the current levels stay as they
     * are.
     */
    @Override
    public void setColorLevelsValuesAuto() {
        MinMax mm = jobModel.getAnalysisData().getHistogramMinMax();
        if (mm != null) {
            getJobPart().setLevels(mm);
            updateUiFromJob();
        } else {
            // request auto at analyze time
            getJobPart().setAutoLevelsRequested(true);
        }
    }

    /**
     * Writes the base values first, then the extra ones. Picker colors are converted from JavaFX
     * to AWT colors before they are stored. After writing, it may build the histogram and always
     * repaints the two strength-slider tracks.
     */
    @Override
    protected void updateJobFromUi() {
        super.updateJobFromUi();
        JobPartColor jp = getJobPart();

        jp.setShadowRecovery(sldtxtShadow.intVal());
        jp.setHighlightRecovery(sldtxtHighlight.intVal());
        jp.setShadowColorStrength(sldtxtShadowColStr.intVal());
        jp.setHighlightColorStrength(sldtxtHighlightColStr.intVal());

        jp.setShadowColor(
                FxTools.getInstance(getContext()).getAwtColorFromFx(cpShadow.getValue()));

        jp.setHighlightColor(
                FxTools.getInstance(getContext()).getAwtColorFromFx(cpHighlight.getValue()));

        jp.setLevels(fxColorSldLevels.fxSlider.getLowValue(), fxColorSldLevels.fxSlider.getMidValue(), fxColorSldLevels.fxSlider.getHighValue());
        jp.setWhitePoint(sldtxtWhitePoint.intVal());
        jp.setBlackPoint(sldtxtBlackpoint.intVal());

        jp.setVignette(sldTxtVignette.intVal());

        // update histogram
        createHistogram();
        //update sliders colors
        updateSHSliderColors();
    }

    /**
     * The shadow strength track fades from a near-black end to the shadow color. The highlight
     * track fades from a near-white end to the highlight color.
     */
    private void updateSHSliderColors() {
        updateSliderColor(sldtxtShadowColStr.fxSlider, cpShadow, "#111111");
        updateSliderColor(sldtxtHighlightColStr.fxSlider, cpHighlight, "#eeeeee");
    }

    /**
     * Builds a left-to-right gradient. For example, the shadow slider with a picked color gets
     * "#111111 0%" on the left and that color's hex code at 100% on the right. The style is set on
     * a later FX event and is skipped when no sub-node with style class "track" is found.
     */
    private void updateSliderColor(final Slider s, ColorPicker cp, String neutral) {
        java.awt.Color c = FxTools.getInstance(getContext()).getAwtColorFromFx(cp.getValue());
        String css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "
                + neutral + " 0%, "
                + new StringTools(getContext()).getColorHexCode(c) + " 100%);";
        final String fcss = css;
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                StackPane track = (StackPane) FxTools.getInstance(getContext()).getSubNodeWithStyleClass(s, "track");
                if (null != track) {
                    track.setStyle(fcss);
                }
            }
        });
    }

    /**
     * Loads the base values, then the extra controls, from the job part. Setting the checkbox here
     * can fire its listener when the value changes.
     */
    @Override
    protected void updateUiFromJob() {
        super.updateUiFromJob();
        JobPartColor jp = getJobPart();
        // UI management (obtaining job parts data)

        fxColorChkAuto.setSelected(jp.isAutoLevels());

        sldtxtShadow.set(jp.getShadowRecovery());
        sldtxtHighlight.set(jp.getHighlightRecovery());
        sldtxtShadowColStr.set(jp.getShadowColorStrength());
        sldtxtHighlightColStr.set(jp.getHighlightColorStrength());

        cpShadow.setValue(fxcvt.getFxColorFromAwt(jp.getShadowColor()));
        cpHighlight.setValue(fxcvt.getFxColorFromAwt(jp.getHighlightColor()));

        sldtxtWhitePoint.set(jp.getWhitePoint());
        sldtxtBlackpoint.set(jp.getBlackPoint());
        sldTxtVignette.set(jp.getVignette());

        // levels slider
        fxColorSldLevels.fxSlider.setLowValue(jp.getLevelsLow());
        // Sets the low, mid and high thumbs in that order, from the job part's three levels
        // values.
        fxColorSldLevels.fxSlider.setMidValue(jp.getLevelsMid());
        fxColorSldLevels.fxSlider.setHighValue(jp.getLevelsHigh());

        // update histogram
        createHistogram();

        //update sliders colors
        updateSHSliderColors();

    }

}
