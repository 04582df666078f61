/*
 * Connects the speed job part to a ListSpeedFpsHelper that works on the speed and frame-rate
 * boxes. setModel runs the base setModel first and then builds the helper from the job and cut
 * section. Both update methods do nothing while no helper exists. The job's speed is always taken
 * from the helper's slider, but the slider is only set from the job when a cut section exists. The
 * reset handler copies the job's own frame rate into the output settings and then refreshes the
 * panel.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.ListSpeedFpsHelper;

import org.op.tools.app.IContext;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelSpeed extends FilterPanelBase {

	ListSpeedFpsHelper listSpeedFpsHelper = null;

	@FXML
	public GridPane fxGridSpeed;
	@FXML
	public HBox fxHboxSpeed;
	@FXML
	public HBox fxHboxFps;
	@FXML
	public HBox fxHboxFpsContainer;
	@FXML
	public Label fxSpeedLbl1;
	@FXML
	public Label fxSpeedLbl2;
	@FXML
	public Label fxSpeedLbl3;
	@FXML
	public Control fxSpeedLblResetFps;

	public FilterPanelSpeed(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnResetFps() {
		// The output frame rate is reset to the input job's frame rate, and the controls are then
		// refreshed from the job.
		double fps = jobModel.getFps();
		jobModel.getOutputSettings().setOutFps(fps);
		updateUiFromJob();
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getSpeed().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected JobPartSpeed getJobPart() {
		return jobParts.getSpeed();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpSpeed";
	}

	@Override
	protected void initControls() {
	}

	private void initSpeedHelper() {
		// Without a job the helper stays null, so both update methods skip their work.
		if (jobModel == null) {
			return;
		}
		listSpeedFpsHelper = new ListSpeedFpsHelper( //
				fxHboxSpeed, //
				fxHboxFps, //
				jobModel, getCutSection());

		// WHEN NOT SETTING A CUTAREA, THERE IS NO LISTOUTHELPER IN THE SPEEDHELPER.
		// SO GET IT
		if (getCutSection() == null) {
			listSpeedFpsHelper.setListOutput(parent.getListOutHelper());
		}
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		// Runs after the base setModel so the helper is built for the job that was just set.
		initSpeedHelper();
	}

	@Override
	protected void updateJobFromUi() {
		if (null != listSpeedFpsHelper) {
			// Guarded because setModel may have left the helper null when it was given no job.
			getJobPart().setSpeed(listSpeedFpsHelper.getSpeedSliderValue());
		}
	}

	@Override
	protected void updateUiFromJob() {
		// With no cut section the slider is never pushed from the job, so it keeps whatever value
		// it already has.
		if (getCutSection() != null && null != listSpeedFpsHelper) {
			listSpeedFpsHelper.setSpeedSlider(getJobPart().getSpeed());
		}
	}

}
