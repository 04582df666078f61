/*
 * Popover controller for picking the job's effect from a grid. setJob builds the grid in the
 * container, selects the job's current effect, binds the grid selection two ways to the job's
 * effect name and wires the OK button. On OK, the effect part is enabled only if the effects
 * library knows the name. closePopOver removes the binding.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PopOver;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartEffect;

public class PopOverEffect extends ContextOwner implements IPopOverCloseable {
	@FXML public AnchorPane fxApContainer;
	@FXML public Button fxBtnOk;
	Job job = null;
	EffectsGrid effectsGrid = new EffectsGrid(getContext(), null, 3, -1);

	public PopOverEffect(IContext ctx) {
		super(ctx);
	}

	private void bind() {
		if (null != this.job) {
			PropertyBinding.bindBidirectional(this.effectsGrid.selectedEffectProperty(),
					job.getJobParts().getEffect().effectNameProperty());
		}
	}

	@Override public void closePopOver() {
		this.unbind();
	}

	@Override public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override public Button getCancelButton() {
		return null;
	}

	@Override public Button getCloseButton() {
		return this.fxBtnOk;
	}

	/**
	 * An unknown name, including one left empty, is cleared to "" and the effect part is disabled;
	 * a known name is kept and the part is enabled.
	 */
	private void handleOkButton() {
		JobPartEffect jpe = job.getJobParts().getEffect();
		String efname = jpe.getEffectName();
		EffectsLibrary efslib = new EffectsLibrary(getContext());
		if (null == efslib.getEffect(efname)) {
			jpe.setEffectName("");
			jpe.setEnabled(false);
		} else {
			jpe.setEffectName(efname);
			jpe.setEnabled(true);
		}
	}

	@Override public boolean isNoArrow() {
		return false;
	}

	public void setJob(Job j) {
		this.job = j;
		JobPartEffect jpe = job.getJobParts().getEffect();
		effectsGrid.createEffectsGrid(job, fxApContainer);
		// A null name is passed on as null, so the grid is asked to select no effect.
		if (null != jpe.getEffectName()) {
			effectsGrid.select(jpe.getEffectName());
		} else {
			effectsGrid.select(null);
		}
		this.bind();
		fxBtnOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent event) {
				handleOkButton();
			}
		});
	}

	/**
	 * The same effect part property is used as in bind, so the two-way link is removed after
	 * closing.
	 */
	private void unbind() {
		if (null != this.job) {
			PropertyBinding.unbindBidirectional(this.effectsGrid.selectedEffectProperty(),
					this.job.getJobParts().getEffect().effectNameProperty());
		}
	}
}
