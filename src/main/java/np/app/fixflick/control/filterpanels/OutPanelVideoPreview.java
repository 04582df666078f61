/*
 * Offers two buttons that pre-render 3 or 10 seconds of output preview, starting from the frame
 * the player shows. The panel has no filter controls or job fields to keep in sync, so its update,
 * enable and init hooks are empty.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.PreviewRenderer;

import org.op.tools.app.IContext;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

public class OutPanelVideoPreview extends OutPanelBase
{
	@FXML public Button fxBtnPrerender3;
	@FXML public Button fxBtnPrerender10;
	
	public OutPanelVideoPreview(IContext ctx)
	{
		super(ctx);

	}
	
	@Override
	protected void enableControls()
	{
		
	}
	
	@FXML
	public void fxHandleBtnPrerender10()
	{
		preRender(10000);		
	}
	@FXML
	public void fxHandleBtnPrerender3()
	{
		preRender(3000);		
	}
	
	@Override
	protected Control[] getFilterControls()
	{
		return new Control[]{};
	}
	
	/**
	 * Converts an output duration into the input duration it consumes by multiplying by the speed
	 * factor when the speed part is enabled. For example, speed 2.0 turns 3000 ms into 6000 ms.
	 * The int cast truncates any fraction.
	 */
	private int getInputDuration(Job job,int millisec)
	{
		if(job.getJobParts().getSpeed().isEnabled())
		{
			double s=job.getJobParts().getSpeed().getSpeed();
			millisec=(int) ( s * millisec);
		}
		return millisec;
		
	}
	@Override
	protected String getTpUiBindId()
	{
		return "FiltersPanel.fxTpVideoPreview";
		
	}
	@Override
	protected void initControls()
	{
		
		
	}
	
	
	private void preRender(int millisec)
	{
		
		PreviewRenderer pr=new PreviewRenderer();
		int durationMs = getInputDuration(getJobModel(),millisec);
		// Rendering starts at the frame the player currently shows, and the main stage's scene is
		// passed to the renderer as a RootScene.
		int startIndex=VideoPlayerC.getInstance(getContext()).getShowFrameIndex();
		pr.renderPreviewVideo(getJobModel(),(RootScene)((FxApp)getContext().getApp()).getMainStage().getScene(),startIndex, durationMs);
		
	}
	@Override
	protected void updateJobFromUi()
	{

	}
	

	@Override
	protected void updateUiFromJob()
	{

	}
	
}
