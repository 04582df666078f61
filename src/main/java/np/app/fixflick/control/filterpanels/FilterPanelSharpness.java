/*
 * Binds the sharpen job part's strength to a slider-with-text-field control. initControls builds
 * the slider and places it in fxHbSharpness. The two update methods then convert between slider
 * units and job strength by dividing or multiplying by MUL_SHARPENSTRENGTH. The panel's enabled
 * state is the sharpen part's enabled property.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.app.IContext;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartSharpen;

public class FilterPanelSharpness extends FilterPanelBase {
	/**
	 * Scale between the job's strength and the slider: a stored strength of 1.25 shows as 5 on the
	 * slider.
	 */
	private static final double MUL_SHARPENSTRENGTH = 4;

	@FXML
	public Label fxSharpLbStrength;
	@FXML
	public HBox fxHbSharpness;
	protected SliderWithTextField sldtxtSharpness;

	public FilterPanelSharpness(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getSharpen().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// Requires initControls to have run first, because sldtxtSharpness is only created there.
		return new Control[] { sldtxtSharpness.fxSlider };
	}

	@Override
	protected JobPartSharpen getJobPart() {
		return jobParts.getSharpen();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpSharpen";
	}

	@Override
	protected void initControls() {
		sldtxtSharpness = SliderWithTextField.create(getContext(), 1, 1, 5, 14, 5, 0, true, false, true, 0);
		sldtxtSharpness.setTextOffsetValue(MUL_SHARPENSTRENGTH);
		fxHbSharpness.getChildren().add(sldtxtSharpness.fxRoot);
		HBox.setHgrow(sldtxtSharpness.fxRoot, Priority.ALWAYS);
	}

	@Override
	protected void updateJobFromUi() {
		// The slider value is divided back into job units, so slider 4 stores a strength of 1.0.
		getJobPart().setStrength(sldtxtSharpness.dblVal() / MUL_SHARPENSTRENGTH);
	}

	@Override
	protected void updateUiFromJob() {
		// This is the inverse of updateJobFromUi, so a round trip keeps the same slider position.
		sldtxtSharpness.set(getJobPart().getStrength() * MUL_SHARPENSTRENGTH);
	}

}
