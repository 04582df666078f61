/*
 * Edits the output's loop options: bounce, looping with a count or forever, seamless looping with
 * a seconds slider, and a final delay with a seconds slider. updateUiFromJob copies the job's
 * OutputSettings into the controls, and updateJobFromUi writes the controls back into the same
 * object. enableControls sets which controls are usable from the current check states. A warning
 * label appears when bounce is on and the player's frame buffer is too small for the first cut
 * section. The warning is checked again whenever the player's preview width changes and on each UI
 * refresh.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.op.video.player.VideoPlayerC;

public class OutPanelLoop extends OutPanelBase
{

	@FXML public CheckBox		fxChkBounce;
	@FXML public CheckBox		fxChkLoop;
	@FXML public CheckBox		fxChkLoopForever;
	@FXML public CheckBox		fxChkSeamless;
	@FXML public CheckBox		fxChkFinalDelay;
	@FXML public TextField		fxTxtLoopCount;
	@FXML public Label			fxLblWarnCacheSize;
	@FXML public HBox			fxHbLoop;
	@FXML public HBox			fxHbSeamless;
	@FXML public HBox			fxHbFinalDelay;


	/**
	 * Both sliders are created in initControls. getFilterControls and the update methods read
	 * their fxSlider, so those methods must run after initControls.
	 */
	private SliderWithTextField	sldtxtSeamless;
	private SliderWithTextField	sldtxtFinalDelay;

	public OutPanelLoop(IContext ctx)
	{
		super(ctx);

		// The observer only runs when the preview width notifies, so the warning label is not
		// touched while the constructor runs.
		initUiPrefWidthListener(ctx);
	}

	@Override
	protected void enableControls()
	{
		FxTools fxt;
		try
		{
			fxt=FxTools.getInstance(getContext());
			// Bounce and seamless exclude each other: selecting either one disables the other's
			// check box, while the loop row and the count field follow their own boxes.
			fxHbLoop.setDisable(!fxChkLoop.isSelected());
			fxTxtLoopCount.setDisable(fxt.isSelected(fxChkLoopForever));
			fxChkSeamless.setDisable(fxt.isSelected(fxChkBounce));
			fxHbSeamless.setDisable(!fxt.isSelected(fxChkSeamless));
			fxChkBounce.setDisable(fxt.isSelected(fxChkSeamless));
			fxHbFinalDelay.setDisable(!fxChkFinalDelay.isSelected());

		}
		catch (Exception e)
		{
			// Any exception skips the remaining enable steps; the steps already applied keep their
			// new state.
			return;
		}	
	}

	@Override
	protected Control[] getFilterControls()
	{
		return new Control[]{fxChkBounce,fxChkLoop,fxChkLoopForever,fxChkSeamless,fxChkFinalDelay,
				fxTxtLoopCount,sldtxtFinalDelay.fxSlider,sldtxtSeamless.fxSlider};
	}

	@Override
	protected String getTpUiBindId()
	{
		return "FiltersPanel.fxTpLoop";

	}

	@Override
	protected void initControls()
	{
		sldtxtSeamless=SliderWithTextField.create(getContext(),0.1, 0.1, 0, 5, 0,0,true,false,false,1);
		// A double-click resets the seamless slider to 1.0, while the final-delay slider resets to
		// 0.0.
		sldtxtSeamless.setDoubleClickDefaultValue(1.0);
		sldtxtSeamless.setTextOffsetValue(0);
		// The slider goes inside the FXML row, so disabling fxHbSeamless in enableControls also
		// disables the slider.
		fxHbSeamless.getChildren().add(sldtxtSeamless.fxRoot);
		HBox.setHgrow(sldtxtSeamless.fxRoot, Priority.ALWAYS);
		
		sldtxtFinalDelay=SliderWithTextField.create(getContext(),0.1, 0.1, 0, 15, 0,0,true,false,false,1);
		sldtxtFinalDelay.setDoubleClickDefaultValue(0.0);
		sldtxtFinalDelay.setTextOffsetValue(0);
		fxHbFinalDelay.getChildren().add(sldtxtFinalDelay.fxRoot);
		HBox.setHgrow(sldtxtFinalDelay.fxRoot, Priority.ALWAYS);
	}

	private void initUiPrefWidthListener(IContext ctx)
	{
		VideoPlayerC.getInstance(ctx).obsPreviewWidth.add(
				new Delegs.VoidObserver()
				{
					@Override
					public void invoke()
					{
						updateUiBufferCapacityWarning();
					}
				});
	}

	@Override
	public void setModel(Job jobModel, JobParts jps)
	{
		super.setModel(jobModel, jps);
		updateUi();
	}

	@Override
	protected void updateJobFromUi()
	{

		try
		{
			OutputSettings os = getJobModel().getOutputSettings();
			FxTools fxt = FxTools.getInstance(getContext());
			os.setBounce(fxt.isSelected(fxChkBounce));
			os.setLoop(fxt.isSelected(fxChkLoop));
			os.setLoopForever(fxt.isSelected(fxChkLoopForever));
			os.setSeamlessLoop(fxt.isSelected(fxChkSeamless));
			os.setFinalDelay(fxt.isSelected(fxChkFinalDelay));
			os.setSeamlessLoopSec(sldtxtSeamless.fxSlider.getValue());
			os.setFinalDelaySec(sldtxtFinalDelay.fxSlider.getValue());
			// 0 is passed to getInt as the fallback value for the loop count field.
			os.setLoopCount(fxt.getInt(fxTxtLoopCount, 0));
		}
		catch (Exception ex)
		{
			// A failure is logged and the later setters are skipped, so the settings already
			// written stay changed.
			log(ex);
		}		
	}

	private void updateUiBufferCapacityWarning()
	{
		
		// The label is hidden first, so any path that is not bounce, or that fails, leaves it
		// hidden.
		fxLblWarnCacheSize.setVisible(false);
		
		try
		{
			// The check reads bounce from the job model, not from the check box, so toggling the
			// box changes the warning only after the job is updated and the UI is refreshed.
			if(getJobModel().getOutputSettings().isBounce())
			{	
				int bufferCap = VideoPlayerC.getInstance(getContext()).getBufferFrameCapacity();
				CutSection fcs=getJobModel().getCutSections().get(0);
				// Only the first cut section is measured. For example, frames 100 to 400 need 300,
				// so a buffer capacity of 250 shows the warning. An empty section list throws, and
				// the exception is swallowed with the label still hidden.
				int requiredCap = fcs.getEndFrame()-fcs.getStartFrame();
				fxLblWarnCacheSize.setVisible(bufferCap < requiredCap);
			}
		}
		catch (Exception e)
		{
			return;
		}	
	}
	
	@Override
	protected void updateUiFromJob()
	{

		try
		{
			// The warning is refreshed before the settings are read, so a later failure doesn't
			// leave it stale.
			updateUiBufferCapacityWarning();
			OutputSettings os = getJobModel().getOutputSettings();
			FxTools fxt = FxTools.getInstance(getContext());
			fxChkBounce.setSelected(os.isBounce());
			fxChkLoop.setSelected(os.isLoop());
			fxChkLoopForever.setSelected(os.isLoopForever());
			fxChkSeamless.setSelected(os.isSeamlessLoop());
			fxChkFinalDelay.setSelected(os.isFinalDelay());
			sldtxtSeamless.fxSlider.setValue(os.getSeamlessLoopSec());
			sldtxtFinalDelay.fxSlider.setValue(os.getFinalDelaySec());
			fxt.updateTextFieldKeepingCaret(fxTxtLoopCount,""+os.getLoopCount());

		}
		catch (Exception ex)
		{
			log(ex);
		}		
	}
}
