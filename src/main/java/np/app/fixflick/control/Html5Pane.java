/*
 * Controller for an FXML pane of HTML5 export options, with checkboxes for the codecs to produce
 * (MP4, WebM, Ogg) and for video tag attributes. initialize binds every checkbox to ValueRestore
 * under its own key, and codec checkbox changes redraw the browser compatibility row. setJob must
 * come before setCodecs, setPostProcessor or a poster option read, since those dereference the
 * job. setCodecs replaces the job's output codecs with the selected ones. setPostProcessor
 * captures the current options and registers a step that writes the HTML through the shared
 * Html5CodeWriter.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.controls.ValueRestore;
import org.op.video.html5.Html5CodeWriter;
import org.op.video.html5.Html5CodecBuilder;
import org.op.video.html5.Html5Options;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;

public class Html5Pane extends ContextOwner {
	public final static int PREFHEIGHT = 120;
	private Job job;
	@FXML public CheckBox fxChkMp4;
	@FXML public CheckBox fxChkWebM;
	@FXML public CheckBox fxChkOgg;
	@FXML public CheckBox fxChkLoop;
	@FXML public CheckBox fxChkAutoplay;
	@FXML public CheckBox fxChkControls;
	@FXML public CheckBox fxChkPoster;
	@FXML public CheckBox fxChkPreload;
	@FXML public CheckBox fxChkMuted;
	@FXML public HBox fxHbBrowserLogos;
	@FXML public HBox fxHbFormat;

	@FXML public VBox fxVbCodecOpts;

	private final Html5CodeWriter html5CodeWriter = new Html5CodeWriter();

	public Html5Pane(IContext ictx) {
		super(ictx);
	}

	/**
	 * Keeps at least one of autoplay and controls selected. If both are cleared, autoplay is
	 * turned back on and a warning dialog is shown.
	 */
	@FXML public void fxHandleChkAutoControls() {
		if (!fxChkAutoplay.isSelected() && !fxChkControls.isSelected()) {
			fxChkAutoplay.setSelected(true);
			FxDialogs.getInstance(getContext()).warn(JavaApplication.getLabel("h5htmlopts"), JavaApplication.getLabel("h5warn1"));
		}
	}

	@FXML public void fxHandleChkCodec() {
		showBrowserCompatibility();
	}

	public Html5CodeWriter getHtml5CodeWriter() {
		return html5CodeWriter;
	}

	private Html5Options getHtml5Options() {
		String poster=null;
		if (fxChkPoster.isSelected()) {
			// The poster text names the frame index used by the masked overlay; index 42 gives
			// "Frame #42". The poster stays null when the box is unchecked.
			int fixedframe=job.getJobParts().getMaskedOverlay().getOverlayFromVideoFrameIndex();
			poster="Frame #"+fixedframe;
		}
		boolean flash=false;
		// The two -1 values and flash=false are passed as they are, whatever the checkboxes say.
		return new Html5Options(-1,-1,
			fxChkControls.isSelected(),
			fxChkAutoplay.isSelected(),
			fxChkPreload.isSelected(),
			fxChkLoop.isSelected(),
			fxChkMuted.isSelected(),
			poster,
			flash
		);
	}
	@FXML public void initialize() {
		ValueRestore vs=ValueRestore.getInstance(getContext());
		vs.bind(fxChkMp4      , "html5codecmp4"      );
		vs.bind(fxChkOgg      , "html5codecogg"      );
		vs.bind(fxChkWebM     , "html5codecwebm"     );
		vs.bind(fxChkAutoplay , "html5fxChkAutoplay" );
		vs.bind(fxChkControls , "html5fxChkControls" );
		vs.bind(fxChkLoop     , "html5fxChkLoop"     );
		vs.bind(fxChkMuted    , "html5fxChkMuted"    );
		vs.bind(fxChkPoster   , "html5fxChkPoster"   );
		vs.bind(fxChkPreload  , "html5fxChkPreload"  );
	}

	/**
	 * The quality is read before the list is cleared and set again afterwards, so it is the same
	 * on exit as on entry. The codec list returned by getOutCodecs is cleared and refilled in MP4,
	 * Ogg, WebM order. It ends empty when no box is checked.
	 */
	public void setCodecs() {
		List<OutputCodec> codecs=job.getOutputSettings().getOutCodecs();
		int q=job.getOutputSettings().getQuality();
		Html5CodecBuilder h5cb=new Html5CodecBuilder(getContext());
		codecs.clear();
		if (fxChkMp4.isSelected()) codecs.add(h5cb.getMp4());
		if (fxChkOgg.isSelected()) codecs.add(h5cb.getOgg());
		if (fxChkWebM.isSelected()) codecs.add(h5cb.getWebM());
		job.getOutputSettings().setQuality(q);
	}

	public void setJob(Job jm) {
		job=jm;
	}

	public void setPostProcessor(ExportProgressDialog epd) {
		// The options are read from the checkboxes now, when the post-processor is set, not when
		// it runs. Later checkbox changes therefore do not affect that export.
		final Html5Options h5o=getHtml5Options();
		epd.setPostProcess(new Runnable() {
			@Override
			public void run() {
				html5CodeWriter.writeHtml(job, h5o);
			}
		});
	}

	/**
	 * A new helper is made on each call; its show clears the logo box first, so repeated calls
	 * replace the row instead of appending to it.
	 */
	public void showBrowserCompatibility() {
		Html5BrowserCompatibility h5c=new Html5BrowserCompatibility(getContext());
		h5c.show(this.fxHbBrowserLogos,
			fxChkMp4.isSelected(),
			fxChkWebM.isSelected(),
			fxChkOgg.isSelected()
		);
	}
}
