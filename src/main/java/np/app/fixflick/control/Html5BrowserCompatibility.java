/*
 * Builds a row of browser logos, each followed by a label with the browser version that
 * Html5VideoCodecCompatibility reports for the chosen set of output codecs, or a red "n/a" when it
 * reports none. show clears the given HBox, fills the static name-to-logo map on first use, and
 * turns the three codec flags into codec objects. It then calls showVersion once per browser in a
 * fixed order. The names passed to showVersion must match the map keys, because the logo is looked
 * up by that name.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.ImageLibrary;
import org.op.video.html5.Html5VideoCodecCompatibility;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

public class Html5BrowserCompatibility extends ContextOwner {
	private final static int ICON_SIZE = 16;
	/**
	 * Shared by all instances and filled lazily by initBrowsers; its keys are the same strings
	 * that show passes to showVersion and to the compatibility lookup.
	 */
	private static final HashMap<String, Image> BROWSERS = new HashMap<String, Image>();
	private static void initBrowsers() {
		// The size check stops later show calls from filling the map again.
		if (BROWSERS.size() == 0) {
			BROWSERS.put("Android", ImageLibrary.IMG_LOGO_ANDROID );
			BROWSERS.put("Chrome" , ImageLibrary.IMG_LOGO_CHROME  );
			BROWSERS.put("Edge"   , ImageLibrary.IMG_LOGO_EDGE    );
			BROWSERS.put("Firefox", ImageLibrary.IMG_LOGO_FIREFOX );
			BROWSERS.put("Internet Explorer", ImageLibrary.IMG_LOGO_INTERNETEXPLORER);
			BROWSERS.put("Opera"   , ImageLibrary.IMG_LOGO_OPERA );
			BROWSERS.put("Safari"  , ImageLibrary.IMG_LOGO_SAFARI);
		}
	}
	public Html5BrowserCompatibility(IContext ictx) {
		super(ictx);
	}
	/**
	 * Flags map to codecs in a fixed order: (true, false, true) gives [H264/MP4, Ogg]. All false
	 * gives an empty list, which is still passed to the lookup.
	 */
	private List<OutputCodec> getCodecList(boolean h264, boolean webm, boolean ogg) {
		List<OutputCodec> codecs = new ArrayList<OutputCodec>();
		if (h264) {
			codecs.add(new CodecH264Mp4());
		}
		if (webm) {
			codecs.add(new CodecWebm());
		}
		if (ogg) {
			codecs.add(new CodecOgg());
		}
		return codecs;
	}
	private ImageView getImageView(String browser, Image image) {
		ImageView iv=FxTools.getInstance(getContext()).getImageView(image, ICON_SIZE);
		Tooltip.install(iv, new Tooltip(browser));
		return iv;
	}
	public void show(HBox parent, boolean h264, boolean webm, boolean ogg) {
		initBrowsers();
		parent.getChildren().clear();
		List<OutputCodec> codecs=getCodecList(h264,webm, ogg);
		showVersion(parent, "Android", codecs);
		showVersion(parent, "Chrome" , codecs);
		showVersion(parent, "Edge"   , codecs);
		showVersion(parent, "Firefox", codecs);
		showVersion(parent, "Internet Explorer", codecs);
		showVersion(parent, "Opera", codecs);
		showVersion(parent, "Safari", codecs);
	}
	private void showVersion(HBox parent, String browser, List<OutputCodec> codecs) {
		// A null result here is what selects the red "n/a" label below.
		String ver=Html5VideoCodecCompatibility.getCompatibleVersion(browser, codecs);
		ImageView iv=getImageView(browser, BROWSERS.get(browser));
		parent.getChildren().add(iv);
		Label lbl=new Label();
		if (ver!=null) {
			lbl.setText(ver);
		}
		else {
			lbl.setText("n/a");
			lbl.setStyle("-fx-text-fill: red;");
		}
		parent.getChildren().add(lbl);
	}
}
