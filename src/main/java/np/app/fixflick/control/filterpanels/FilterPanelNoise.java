/*
 * Binds the noise job part's strength to a slider with a text field, built in code and placed in
 * the FXML box. initControls must run before the update methods or getFilterControls, since all
 * three use sldtxtNoise. The enabled state comes from the job part's own property.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.app.IContext;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartNoise;

public class FilterPanelNoise extends FilterPanelBase {

	@FXML public HBox fxHbNoise;

	private SliderWithTextField sldtxtNoise;

	public FilterPanelNoise(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getNoise().enabledProperty();
	}

	@Override
	protected Control [] getFilterControls() {
		return new Control[] { sldtxtNoise.fxSlider };
	}

	@Override
	protected JobPartNoise getJobPart() {
		return jobParts.getNoise();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpNoise";
	}

	@Override
	protected void initControls() {
		// The control is built here rather than in FXML; its root is then added to the box and set
		// to grow across its width.
		sldtxtNoise = SliderWithTextField.create(getContext(), 1, 1, 1, 10, 3, 0, true, false, true, 0);
		sldtxtNoise.setTextOffsetValue(0.);
		fxHbNoise.getChildren().add(sldtxtNoise.fxRoot);
		HBox.setHgrow(sldtxtNoise.fxRoot, Priority.ALWAYS);
	}

	@Override
	protected void updateJobFromUi() {
		JobPartNoise jpn = getJobPart();
		// The slider value is written straight through as the strength, without rounding.
		jpn.setStrength(sldtxtNoise.fxSlider.getValue());
	}

	@Override
	protected void updateUiFromJob() {
		JobPartNoise jpn = getJobPart();
		// Setting the slider from the job is the only read path; the text part is not touched here
		// directly.
		sldtxtNoise.fxSlider.setValue(jpn.getStrength());
	}

}
