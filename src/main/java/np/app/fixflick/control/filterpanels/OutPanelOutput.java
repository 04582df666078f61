/*
 * Edits the output video and audio settings: deinterlace, format, quality, width and height, mute,
 * audio volume and an optional music file. It also has buttons that export the input's audio as
 * MP3 or in its original format. updateUiFromJob fills the controls from the Job's metaProps and
 * OutputSettings. updateJobFromUi writes them back and asks the parent panel to analyse the video
 * again. setModel attaches a fresh ListOutputHelper to the format box and sets the enable state
 * and warning for the audio controls. Several FXML fields are null-checked before each use.
 */
package np.app.fixflick.control.filterpanels;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.ListOutputHelper;
import np.app.fixflick.tools.AudioExport;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.converting.VideoAudioExtractorMp3;
import org.op.video.converting.VideoAudioExtractorOriginal;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.opencv.core.Size;

public class OutPanelOutput extends OutPanelBase
{

	@FXML public VBox				fxVbOutputVideoStuff;
	@FXML public VBox				fxVbOutputContainer;
	@FXML public Label				fxLabelQuality;
	@FXML public Label				fxLbQualityHint;
	@FXML public Label				fxLbExpectedSize;
	@FXML public Label				fxLblAudioWarn;
	@FXML public Label				fxLbSize;
	@FXML public Label				fxLbSizeX;
	@FXML public Control			fxLbSizeReset;
	@FXML public CheckBox			fxChkDeinterlace;
	@FXML public CheckBox			fxAudioChkMute;
	@FXML public GridPane			fxGridMusic;
	@FXML public ChoiceBox<String>	fxCbFormat;
	@FXML public HBox				fxHbQuality;
	@FXML public HBox				fxHbAudioVolumeSlider;
	@FXML public TextField			fxTxtWidth;
	@FXML public TextField			fxTxtHeight;
	@FXML public Hyperlink			fxHyMusic;

	public SliderWithTextField		sldtxtQuality;
	public SliderWithTextField		sldtxtAudioVolume;

	@FXML public Button				fxBtnExpAudioMp3;
	@FXML public Button				fxBtnExpAudioOriginal;
	/**
	 * Stays null until setModel runs with a non-null job and a format box, and is replaced by a
	 * new helper on each such call.
	 */
	ListOutputHelper				listOutHelper;

	public OutPanelOutput(IContext ctx)
	{
		super(ctx);
	}

	/**
	 * MP3 export needs an audio stream; original export also needs a decoder and a decoder format.
	 * With no audio, the getDecoder call throws, the exception is caught, and both flags stay
	 * false.
	 */
	private void enabaleAudioExportButtons()
	{
		boolean mp3 = false;
		boolean orig = false;
		try
		{
			AudioStreamInfo audio = jobModel.getVideoInfo().getAudio();
			mp3 = audio != null;
			boolean hasDecoder = audio.getDecoder() != null;
			boolean hasFormat = audio.getDecoderFormat() != null;
			orig = mp3 && hasDecoder && hasFormat;
		}
		catch (Exception e)
		{
			// ignore
		}
		if (null != fxBtnExpAudioMp3)
			fxBtnExpAudioMp3.setDisable(!mp3);
		if (null != fxBtnExpAudioOriginal)
			fxBtnExpAudioOriginal.setDisable(!orig);
	}

	protected void enableAudioOptionControls()
	{
		// Images skip this step, so the music grid keeps its previous state. Music can be set only
		// when mute is off and the video either has no audio or has decodable audio. A video with
		// undecodable audio, or with no video info, disables the grid.
		if (jobModel != null && !jobModel.getInputFile().isImage())
		{
			boolean canSetMusic =
					(!fxAudioChkMute.isSelected())
					&& (jobModel != null && jobModel.getVideoInfo() != null && (jobModel.getVideoInfo().getAudio() == null || jobModel.getVideoInfo().getAudio().isDecodable()));
			fxGridMusic.setDisable(!canSetMusic);
		}
	}

	@Override
	protected void enableControls()
	{

	}

	@Override
	public void enableRootFromChk()
	{
		super.enableRootFromChk();
		// The mute and decodability rule is applied again after the base enable step.
		enableAudioOptionControls();

	}

	@FXML
	public void fxHandleBtnBrowseMusic()
	{
		try
		{
			FileChooser fileChooser = FileChooserManager.createFileChooser(getContext(),false,false,true);
			File f = fileChooser.showOpenDialog(((FxApp)getContext().getApp()).getMainStage());
			// A cancelled dialog returns null, so nothing changes.
			if (f != null && f.exists())
			{
				jobModel.getOutputSettings().setMusicStream(f.getAbsolutePath());
				FileChooserManager.saveOpenedDir(getContext(),f,56);
				updateUi();
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}

	@FXML
	public void fxHandleBtnExpAudioMp3()
	{
		VideoAudioExtractorMp3 vae = new VideoAudioExtractorMp3(jobModel);
		new AudioExport().export(vae);
	}

	@FXML
	public void fxHandleBtnExpAudioOriginal()
	{
		VideoAudioExtractorOriginal vae = new VideoAudioExtractorOriginal(jobModel);
		new AudioExport().export(vae);
	}

	@FXML
	public void fxHandleBtnRemoveMusic()
	{
		jobModel.getOutputSettings().setMusicStream(null);
		updateUi();
	}

	@FXML
	public void fxHandleBtnResetSize()
	{
		Job jm = getJobModel();
		// The output size is reset to the job's original size, and updateUi then rewrites the
		// width and height fields.
		Size os = jm.getOriginalSize();
		jm.getOutputSettings().setOutSize(os);
		updateUi();
	}

	@FXML
	public void fxHandleChkMute()
	{
		enableAudioOptionControls();
	}

	@FXML
	public void fxHandleHyMusic()
	{

		try
		{
			// The link text is either the music path or a placeholder label. Only an existing file
			// is opened through its file URI, and any error is ignored.
			File f = new File(fxHyMusic.getText());
			if (f.exists())
			{
				FxBrowser.navigate(getContext(),f.toURI().toString());
			}

		}
		catch (Exception e)
		{

		}
	}

	@Override
	protected Control[] getFilterControls()
	{
		return new Control[]
		{ fxAudioChkMute,fxChkDeinterlace,fxCbFormat,sldtxtQuality.fxSlider,fxTxtHeight,fxTxtWidth,sldtxtAudioVolume.fxSlider };
	}

	public ListOutputHelper getListOutHelper()
	{
		return listOutHelper;
	}

	@Override
	protected String getTpUiBindId()
	{
		return "FiltersPanel.fxTpOutput";
	}

	@Override
	protected void initControls()
	{
		// Unlike the volume row, fxHbQuality is used without a null check, so the layout must
		// provide it.
		sldtxtQuality = SliderWithTextField.create(getContext(), 1.0, 1.0, 1, 100, 85,0,true,false,true,0); 
		fxHbQuality.getChildren().add(sldtxtQuality.fxRoot);
		sldtxtQuality.setTextOffsetValue(0);
		HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);
		
		sldtxtAudioVolume = SliderWithTextField.create(getContext(),0.01, 0.01, 0, 1, 1,0,true,false,false,2);
		sldtxtAudioVolume.setDoubleClickDefaultValue(1.0);
		sldtxtAudioVolume.setTextOffsetValue(0);
		if(null!=fxHbAudioVolumeSlider)
		{
			fxHbAudioVolumeSlider.getChildren().add(sldtxtAudioVolume.fxRoot);
			HBox.setHgrow(sldtxtAudioVolume.fxRoot, Priority.ALWAYS);
		}
	}

	@Override
	public void setModel(Job jobModel, JobParts jps)
	{
		super.setModel(jobModel, jps);

		// The export buttons are evaluated before the null check on the job, so this step runs on
		// every call.
		enabaleAudioExportButtons();
		if (jobModel != null)
		{
			updateUi();
			if (null != fxCbFormat)
			{
				// The format box is disabled while a new ListOutputHelper is built and initialised
				// on it, then enabled again.
				fxCbFormat.setDisable(true);
				listOutHelper = new ListOutputHelper(getContext(),fxCbFormat,sldtxtQuality,fxLabelQuality,fxLbExpectedSize,fxLbQualityHint,jobModel);
				listOutHelper.init();
				fxCbFormat.setDisable(false);
			}
			showHideLblAudioWarn();
		}

		enableAudioOptionControls();

	}

	/**
	 * The warning is shown only when the video has audio that can't be decoded. setManaged(false)
	 * also removes the label from layout. Missing audio throws, which is caught, and the label is
	 * hidden. The label's #CODEC# is replaced with the upper-cased decoder format, so aac becomes
	 * AAC.
	 */
	private void showHideLblAudioWarn()
	{
		if (jobModel != null && fxLblAudioWarn != null)
		{
			boolean show = true;
			try
			{
				AudioStreamInfo audio = jobModel.getVideoInfo().getAudio();
				if (!audio.isDecodable())
				{
					String str = JavaApplication.getLabel("audiowarn").replace("#CODEC#",audio.getDecoderFormat().toUpperCase());
					fxLblAudioWarn.setText(str);
				}
				else
					show = false;
			}
			catch (Exception ex)
			{
				show = false;
			}
			fxLblAudioWarn.setVisible(show);
			fxLblAudioWarn.setManaged(show);
		}
	}

	@Override
	protected void updateJobFromUi()
	{
		if (null != fxChkDeinterlace)
			jobModel.setInterlaced(fxChkDeinterlace.isSelected());
		updateJobOutSizeFromUi();
		if (null != fxCbFormat)
			jobModel.metaProps.outFormat.set(fxCbFormat.getSelectionModel().getSelectedItem());
		// The cast truncates the slider value, so 85.7 is stored as 85.
		jobModel.metaProps.outQuality.set((int)sldtxtQuality.fxSlider.getValue());
		if (null != fxAudioChkMute)
			jobModel.getOutputSettings().removeAudioProperty().set(fxAudioChkMute.isSelected());
		// The parent's video analysis runs after mute is written and before the audio volume is
		// written.
		if (null != parent)
			parent.analyzeVideo(false,false);
		if (null != sldtxtAudioVolume)
			jobModel.getOutputSettings().setAudioVolume(sldtxtAudioVolume.fxSlider.getValue());
	}

	/**
	 * An empty field, or a zero from either parsed field, cancels the update. Width takes
	 * priority: a changed width is stored, both fields are rewritten from the model, and the
	 * method recurses. For example, with a 640x360 model and a typed width of 1280, outWidth
	 * becomes 1280 and both fields show the model's values. The recursive pass then finds both
	 * fields equal to the model and stops.
	 */
	private void updateJobOutSizeFromUi()
	{
		if (fxTxtWidth.getText().length() <= 0 || fxTxtHeight.getText().length() <= 0)
			return;
		int w = new StringTools(getContext()).parseInt(fxTxtWidth.getText());
		int h = new StringTools(getContext()).parseInt(fxTxtHeight.getText());
		if (w == 0 || h == 0)
			return;

		if (jobModel.metaProps.outWidth.get() != w)
		{
			jobModel.metaProps.outWidth.set(w);
			fxTxtHeight.setText(""+jobModel.metaProps.outHeight.get());
			fxTxtWidth.setText(""+jobModel.metaProps.outWidth.get());
			updateJobOutSizeFromUi();
		}
		else if (jobModel.metaProps.outHeight.get() != h)
		{
			jobModel.metaProps.outHeight.set(h);
			fxTxtHeight.setText(""+jobModel.metaProps.outHeight.get());
			fxTxtWidth.setText(""+jobModel.metaProps.outWidth.get());
			updateJobOutSizeFromUi();
		}
	}

	@Override
	protected void updateUiFromJob()
	{
		if (null != fxChkDeinterlace)
			fxChkDeinterlace.setSelected(jobModel.isInterlaced());
		if (null != fxCbFormat)
			fxCbFormat.getSelectionModel().select(jobModel.metaProps.outFormat.get());
		sldtxtQuality.fxSlider.setValue(jobModel.metaProps.outQuality.get());
		if (null != fxAudioChkMute)
			fxAudioChkMute.setSelected(jobModel.getOutputSettings().removeAudioProperty().get());
		// The caret is kept in place, so a refresh while the user types doesn't move it.
		FxTools.getInstance(getContext()).updateTextFieldKeepingCaret(fxTxtHeight,new StringTools(getContext()).toString(jobModel.metaProps.outHeight.get()));
		FxTools.getInstance(getContext()).updateTextFieldKeepingCaret(fxTxtWidth,new StringTools(getContext()).toString(jobModel.metaProps.outWidth.get()));
		// The placeholder label stays unless the music file is readable, in which case its path is
		// shown.
		String music = JavaApplication.getLabel("none2");
		OutputSettings ops = jobModel.getOutputSettings();
		if (ops.isMusicStreamFileReadable())
			music = ops.getMusicStream();
		if (null != fxHyMusic)
			fxHyMusic.setText(music);
		if (null != sldtxtAudioVolume)
			sldtxtAudioVolume.fxSlider.setValue(ops.getAudioVolume());
		try
		{
			// Mute is disabled when the settings report undecodable audio that can't be copied. An
			// exception leaves the previous disabled state.
			fxAudioChkMute.setDisable(ops.hasNonDecodableAudioAndCannotCopy());
		}
		catch (Exception e)
		{
		}
		enableControls();
		
	}
}
