/*
 * Wires a job's output-format box, quality slider and size and quality labels. init fills the
 * format box with photo or video codec names, depending on whether the input is an image, and
 * selects the job's current codec. It enables the quality controls only for codecs that allow
 * choosing quality. For video input it listens to the job's format, size, quality, fps and
 * duration properties. On each change it refreshes the expected-size label through a replaceable
 * provider and updates the quality-tier tooltip. Labels passed as null are skipped, but the slider
 * is used unchecked whenever the format box exists and is enabled.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;

public class ListOutputHelper extends ContextOwner {
	/**
	 * Holds four tooltips for three thresholds; the last one is used when quality exceeds every
	 * threshold.
	 */
	private static final String[] QUALITY_TOOLTIP=new String[]{
		JavaApplication.getLabel("ttquallo"),
		JavaApplication.getLabel("ttqualmed"),
		JavaApplication.getLabel("ttqualhi"),		
		JavaApplication.getLabel("ttqualultra"),
	};
	private final int[] QUALITY_THRESHS=new int[]{25,60,80};
	private final ChoiceBox<String> fxCbFormat;
	private final SliderWithTextField fxSldQuality;
	private final Label fxLabelQuality;
	private final Label fxLbExpectedSize;
	private final Label fxLbQualityTooltip;
	private final Job job;

	private IExpectedSizeStringProvider expSizeStringProv=new IExpectedSizeStringProvider() {
		@Override
		public String getExpectedSizeString(Job j) {
			// The floored division keeps a negative expected size negative (-1 gives -1), which
			// marks it as unknown. Values from 0 to 1023 give 0, which is then raised to 1, so "~1
			// MB" is shown.
			long MB=Math.floorDiv(j.getOutputSettings().getExpectedOutputSize(), 1024L);
			if(MB<0) { return ""; } // unknown
			MB=Math.max(1, MB);
			// The cast assumes a video codec; if it fails, the exception reaches
			// recalcExpectedSize's catch and the label keeps its old text.
			int bitrate=((OutputCodecVideo)j.getOutputSettings().getOutCodec()).getOutputBitratePerSecond(j);
			String expSizeStr=JavaApplication.getLabel("expfilesize") + " ~" + MB + " MB, " + bitrate + "kbps";
			
			return expSizeStr;
		}
	};	
	
	public ListOutputHelper(IContext ctx,ChoiceBox<String> cbFormat,SliderWithTextField sldQuality,Label labelQuality,Label lbExpectedSize, Label lbQualityTooltip,Job job) {
		super(ctx);
		fxCbFormat=cbFormat;
		fxSldQuality=sldQuality;
		fxLabelQuality=labelQuality;
		fxLbExpectedSize=lbExpectedSize;
		fxLbQualityTooltip=lbQualityTooltip;	
		this.job=job;
		// job must be non-null here; the quality tooltip is hidden for image input.
		if(null!=fxLbQualityTooltip) { fxLbQualityTooltip.setVisible(!job.getInputFile().isImage()); }
	}	
	
	private void handleCbFormatChange(String selectedFormat) {
		// A disabled or missing format box leaves the quality controls in their current enabled
		// state.
		if(selectedFormat==null || fxCbFormat==null || fxCbFormat.isDisabled()) { return; }
		try {
			// Only the part before the first "&&" is looked up as a codec; for example, "X&&Y"
			// becomes "X".
			selectedFormat=selectedFormat.split("&&")[0];
			boolean canSetQuality=OutputCodec.getCodec(selectedFormat).canChooseQuality();
			fxSldQuality.fxSlider.setDisable(!canSetQuality);
			fxSldQuality.fxTextField.setDisable(!canSetQuality);
			if(null!=fxLabelQuality) {
				fxLabelQuality.setDisable(!canSetQuality);
			}
		} catch (Exception ex) {
			log(ex);
		}		
	}
	
	public void init() {
		initCbFormat();
		// Applies the quality enablement for the job's stored format once, because the box
		// listener only reacts to later selection changes.
		handleCbFormatChange(job.metaProps.outFormat.get());
		initExpectedFileSize();
	}
	
	private void initCbFormat() {
		if(null==fxCbFormat) { return; }
		fxCbFormat.getItems().clear();
		if(job.getInputFile().isImage()) {
			for(String oc:AppFace.get().getFeatures().getPhotoCodecs()) { fxCbFormat.getItems().add(oc); }
		} else {
			for(String oc:AppFace.get().getFeatures().getVideoCodecs()) { fxCbFormat.getItems().add(oc); }
		}		
		OutputCodec outCodec = job.getOutputSettings().getOutCodec();
		// A null codec leaves the box with no selection.
		if (outCodec != null) {
			String displayName = outCodec.getDisplayName();
			if (fxCbFormat.getItems().contains(displayName)) {
				fxCbFormat.getSelectionModel().select(displayName);
			} else if (fxCbFormat.getItems().size() > 0) {
				fxCbFormat.getSelectionModel().select(0);
			}
		}
		// Added after the initial selection, so that selection does not trigger the handler. The
		// handler only toggles controls and does not write the format to the job.
		fxCbFormat.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable,String oldValue, String newValue) {
				handleCbFormatChange(newValue);
			}
		});
	}
	
	protected void initExpectedFileSize() {
		boolean image=job.getInputFile().isImage();
		if(null!=fxLbExpectedSize) {
			fxLbExpectedSize.setVisible(!image);
		}
		// Image jobs get no listeners, so their size and tooltip are computed only once, below.
		if(!image) {
			NpPropertyListener listener=new NpPropertyListener() {
				@Override
				public void invoke(NpProperty source, Object newVal) {
					recalcExpectedSize();
					updateQualityTooltip();
				}			
			};			
			job.metaProps.outFormat.addListener(listener);
			job.metaProps.outWidth.addListener(listener);
			job.metaProps.outHeight.addListener(listener);
			job.metaProps.outQuality.addListener(listener);
			job.getOutputSettings().outFpsProperty().addListener(listener);
			job.getOutputSettings().imageOutputAsVideoDurationSProperty().addListener(listener);
		}
		recalcExpectedSize();
		updateQualityTooltip();
	}
	
	private void recalcExpectedSize() {
		try {
			if(null!=fxLbExpectedSize) {				
				String expSizeStr = expSizeStringProv.getExpectedSizeString(job);
				fxLbExpectedSize.setText(expSizeStr);
			}
			if(null!=fxLbQualityTooltip) {
				job.getOutputSettings().getOutCodec().getQuality();
			}
		} catch (Exception ex) {
			// size stays as it is if it cannot be calculated
		}
	}
	
	/**
	 * The new provider is used from the next recalculation on; call updateExpectedSize to apply it
	 * at once.
	 */
	public void setExpectedSizeStringProvider(IExpectedSizeStringProvider essp) {
		expSizeStringProv=essp;
	}
	
	public void updateExpectedSize() {
		recalcExpectedSize();
		updateQualityTooltip();
	}
	
	private void updateQualityTooltip() {
		try {
			if(null!=fxLbQualityTooltip && !job.getInputFile().isImage()) {
				OutputCodec codec = job.getOutputSettings().getOutCodec();				
				// Hidden first, so a codec that cannot choose quality leaves the tooltip hidden.
				fxLbQualityTooltip.setVisible(false);
				if(codec.canChooseQuality()) {
					int q=codec.getQuality();
					String qtt=QUALITY_TOOLTIP[QUALITY_TOOLTIP.length-1];
					// Thresholds are inclusive upper bounds; for example, q=70 fails 25 and 60,
					// matches 80 and picks the third tooltip, while q=90 keeps the last one.
					for(int i=0;i<QUALITY_THRESHS.length;i++) { if(q<=QUALITY_THRESHS[i]) { qtt=QUALITY_TOOLTIP[i]; break; } }
					fxLbQualityTooltip.setText(qtt);
					fxLbQualityTooltip.setVisible(true);					
				}
			}			
		} catch (Exception ex) {
			// tooltip stays hidden on error
		}
	}
	
	/*
	 * IExpectedSizeStringProvider
	 */
	public static interface IExpectedSizeStringProvider {
		/**
		 * May throw, since recalcExpectedSize catches every exception and leaves the label text
		 * unchanged.
		 */
		public String getExpectedSizeString(Job job);
	}
}
