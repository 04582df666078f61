/*
 * Connects a speed text field and an fps text field to job settings, and asks the attached
 * ListOutputHelper to recompute the expected output size after edits. Each field is built only
 * when its HBox is non-null, from preset label/value pairs. Fps is bound both ways to the job's
 * output fps. Speed is bound both ways to the job's speed property when no cut section is given.
 * With a cut section, edits are parsed and pushed one way into that section's speed. Size updates
 * are skipped until setListOutput supplies a helper, so it may be called after construction.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.op.tools.app.ContextOwner;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.TextFieldWithButtons;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.TwoValuesStrDbl;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

/**
 * utility class containing the controller logic for the speed and fps fields
 *
 */
public class ListSpeedFpsHelper extends ContextOwner {

    /**
     * Font-size style handed to TextFieldWithButtons for the preset buttons.
     */
    private final static String STYLE_BUTTONS = "-fx-font-size:9;";
    /**
     * Preset speed factors as label/value pairs, for example "1/4" paired with 0.25.
     */
    private final static TwoValuesStrDbl[] VALS_SPEED = new TwoValuesStrDbl[]{new TwoValuesStrDbl("1/4", .25), new TwoValuesStrDbl("1/2", .50), new TwoValuesStrDbl("1", 1.), new TwoValuesStrDbl("2", 2.), new TwoValuesStrDbl("4", 4.)};
    /**
     * Default fps presets, used by the constructor that takes no fpsvals.
     */
    private final static TwoValuesStrDbl[] VALS_FPS = new TwoValuesStrDbl[]{new TwoValuesStrDbl("25", 25.), new TwoValuesStrDbl("29.97", 29.97), new TwoValuesStrDbl("30", 30.)};

    /**
     * Number of decimal places setSpeedSlider uses when writing the speed text.
     */
    public final static int DECIMALS = 2;
    private final static int TXTWIDTH = 60;
    /**
     * The fps converter is built with MINFPS and MAXFPS as bounds, and MAXFPS is also the speed
     * converter's upper bound.
     */
    public final static double MINFPS = 1.;
    public final static double MAXFPS = 120.;


    private final HBox hboxSpeed, hboxFps;

    private final Job job;
    private ListOutputHelper listOutput = null;

    private final CutSection cutSect;

    /**
     * Stays null when hboxSpeed is null, so setSpeedSlider needs a speed box to have been given.
     */
    private TextField txtSpeed;
    private final TwoValuesStrDbl[] valsFps ;

    public ListSpeedFpsHelper(HBox hbSpeed, HBox hbFps, Job job, CutSection cs) {
        super(job.getContext());
        valsFps = VALS_FPS ;
        this.hboxSpeed = hbSpeed;
        this.hboxFps = hbFps;
        this.job = job;
        this.cutSect = cs;
        init();
    }
    
    /**
     * Same as the first constructor, but the caller supplies the fps presets instead of VALS_FPS.
     */
    public ListSpeedFpsHelper(HBox hbSpeed, HBox hbFps, Job job, CutSection cs, TwoValuesStrDbl[] fpsvals) {
        super(job.getContext());
        valsFps = fpsvals ;
        this.hboxSpeed = hbSpeed;
        this.hboxFps = hbFps;
        this.job = job;
        this.cutSect = cs;
        init();
    }
    
    public ListOutputHelper getListOutput() {
        return listOutput;
    }

    /**
     * Reads the field's current text rather than any property, and any failure, such as unparsable
     * text or a null field, gives 1.0.
     */
    public double getSpeedSliderValue() {
        try {
            return new StringTools(getContext()).parseDouble(txtSpeed.getText());
        } catch (Exception ex) {
            return 1.;
        }
    }

    private void init() {
        initFps();
        initSpeed();
        initEnableDisable();
    }
    
    private void initEnableDisable(){
        // Watches the job's speed enabled flag even when a cut section drives the speed value.
        job.getJobParts().getSpeed().enabledProperty().addListener(new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                updateOutputExpectedSize();
            }
        });
    }

    private void initFps() {
        if (null != hboxFps) {
            TextFieldWithButtons tfwb = new TextFieldWithButtons(getContext(),STYLE_BUTTONS);
            TextField txtFps = tfwb.create(hboxFps,valsFps);
            txtFps.setPrefWidth(TXTWIDTH);
            StringConverter<Number> converter = new DoubleStringConverter(getContext(), MINFPS, MAXFPS);
            NpPropertyDouble outfps = job.getOutputSettings().outFpsProperty();
            // Shows the current output fps, formatted by the same converter the binding uses.
            txtFps.setText(converter.toString(outfps.get()));
            PropertyBinding.bindBidirectional(txtFps.textProperty(), outfps, converter);
            // Runs on every text change, including those the binding writes, so the size estimate
            // follows each edit.
            txtFps.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    updateOutputExpectedSize();
                }
            });
        }
    }

    private void initSpeed() {
        if (null != hboxSpeed) {
            final TextFieldWithButtons tfwb = new TextFieldWithButtons(getContext(),STYLE_BUTTONS);
            txtSpeed = tfwb.create(hboxSpeed,VALS_SPEED);
            txtSpeed.setPrefWidth(TXTWIDTH);
            // Speed accepts values from 0.1 up to MAXFPS.
            final StringConverter<Number> converter = new DoubleStringConverter(getContext(), 0.1, MAXFPS);
            if (cutSect == null) {
                NpPropertyDouble speedProp = job.getJobParts().getSpeed().speedProperty();
                txtSpeed.setText(converter.toString(speedProp.get()));
                PropertyBinding.bindBidirectional(txtSpeed.textProperty(), speedProp, converter);
                txtSpeed.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        updateOutputExpectedSize();
                    }
                });
            } else {
                // One-way path: the text starts from the section's speed, and later changes made
                // directly to the section are not reflected here.
                txtSpeed.setText(converter.toString(cutSect.getJobParts().getSpeed().getSpeed()));
                txtSpeed.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        // Text that fails to parse is ignored, leaving the section's speed and the
                        // size estimate unchanged until a valid value is typed.
                        try {
                            cutSect.getJobParts().getSpeed().setSpeed(converter.fromString(newValue).doubleValue());
                            updateOutputExpectedSize();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        }
    }

    public void setListOutput(ListOutputHelper listOutput) {
        this.listOutput = listOutput;
    }

    /**
     * Formats val with DECIMALS places. The text listeners then pass it on to the speed target and
     * the size estimate.
     */
    public void setSpeedSlider(double val) {
        txtSpeed.setText(new StringTools(getContext()).toString(val, DECIMALS));
    }

    /**
     * No-op while no ListOutputHelper has been set.
     */
    private void updateOutputExpectedSize() {
        if (listOutput != null) {
            listOutput.updateExpectedSize();
        }
    }

}
