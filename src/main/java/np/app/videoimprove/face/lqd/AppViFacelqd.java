package np.app.videoimprove.face.lqd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.StageStyle;

import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.AppLanguage;
import org.op.tools.app.AppLanguages;
import org.op.tools.app.AppWrapNull;
import org.op.tools.app.IAppCustomKeyInfo;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.IAppWrap;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.video.job.codec.CodecH264Mp4MacVideotoolbox;
import org.op.video.job.codec.CodecH264Mp4WinNvEnc;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideoAsFramesJpg;
import org.op.video.job.codec.OutputCodecVideoAsFramesPng;
import org.op.video.processor.ffmpeg.execute.FfBaseExecutor;

/**
 * The face of the video improver. All its resources (properties, labels, style sheets, images,
 * views) sit under one classpath folder and are named by absolute paths. It works from its no-arg
 * constructor on: bundles, style sheets, properties and features are read before initFromContext.
 */
public class AppViFacelqd extends AppFace {

	/** Classpath folder holding every resource of this face. */
	private static final String RES = "/np/app/videoimprove/face/lqd/";
	private static final String FXML = RES + "fxml/";
	private static final String IMG = RES + "img/";
	private static final String CSS = RES + "css/";
	/** Read both as the Windows and the Mac file, so every OS gets the same settings. */
	private static final String PROPS = RES + "lqd.properties";
	private static final String BUNDLE = "np.app.videoimprove.face.lqd.lang";

	/** Used when no folder of PATH holds ffmpeg: where Debian installs it. */
	private static final String FFMPEG_DIR_DEFAULT = "/usr/bin/";

	private final IAppWrap appWrap = new AppWrapNull();
	private final IAppFeatures features = new Features();
	private final AppLanguages languages = new AppLanguages();

	public AppViFacelqd() {
		// One entry per translation of the label bundle.
		languages.add(new AppLanguage("en", "English"));
	}

	@Override
	public Object getRootScene(IContext ctx, Object stageObj, Object root) {
		return new RootScene(ctx, (Parent) root);
	}

	@Override
	public String[] getBundleNames() {
		return new String[] { BUNDLE };
	}

	@Override
	protected String[] getPathsRes() {
		return new String[] { RES };
	}

	@Override
	protected String[] getPathsFxml() {
		return new String[] { FXML };
	}

	@Override
	public String[] getPathsImg() {
		return new String[] { IMG };
	}

	@Override
	public String getCssFileBase() {
		return CSS + "base.css";
	}

	@Override
	public String getCssFileApp() {
		return CSS + "app.css";
	}

	/**
	 * An OS that is neither Mac nor Windows gets its own sheet instead of the empty name, which
	 * would resolve to no sheet at all.
	 */
	@Override
	public String getCssFileOs() {
		if (rootOsTools.isOsMac() || rootOsTools.isOsWindows()) {
			return super.getCssFileOs();
		}
		return CSS + "linux.css";
	}

	@Override
	public String getCssFileOsMac() {
		return CSS + "mac.css";
	}

	@Override
	public String getCssFileOsWin() {
		return CSS + "win.css";
	}

	/**
	 * None: small screens use the same sheets.
	 */
	@Override
	public String[] getCssFileResolutionFileName() {
		return new String[0];
	}

	/**
	 * None: the range sliders keep their own default skins.
	 */
	@Override
	public String getCustomRangeSliderSkin() {
		return null;
	}

	/**
	 * None: the range sliders keep their own default skins.
	 */
	@Override
	public String getCustomRangeSlider3Skin() {
		return null;
	}

	@Override
	public Object getStageStyle() {
		return StageStyle.DECORATED;
	}

	@Override
	public String getPropFileWin() {
		return PROPS;
	}

	@Override
	public String getPropFileMac() {
		return PROPS;
	}

	@Override
	public String getAboutDialogText() {
		return JavaApplication.getLabel("abouttext");
	}

	/**
	 * None: the about dialog then shows the app icon.
	 */
	@Override
	public Object getBoxImage() {
		return null;
	}

	@Override
	public Image getHeaderImage() {
		return null;
	}

	@Override
	public IAppFeatures getFeatures() {
		return features;
	}

	@Override
	public String getPublisher() {
		return "Video Improver";
	}

	@Override
	public String getWatermarkBeta() {
		return IMG + "watermark_beta.png";
	}

	/**
	 * Painted on every export of an unlicensed copy.
	 */
	@Override
	public String getWatermarkDemo() {
		return IMG + "watermark_demo.png";
	}

	@Override
	public AppLanguages getKnownLanguages() {
		return languages;
	}

	/**
	 * On an OS that is neither Windows nor Mac no ffmpeg ships next to the jar, so the executors
	 * are told the folder of the installed one.
	 */
	@Override
	public void initFromContext(IContext ctx) {
		if (!rootOsTools.isOsWindows() && !rootOsTools.isOsMac()) {
			FfBaseExecutor.EXPLICIT_FALLBACK_PATH = getFfMpegDir();
			ctx.log("ffmpeg folder: " + FfBaseExecutor.EXPLICIT_FALLBACK_PATH);
		}
	}

	/**
	 * The first folder of PATH that holds an executable ffmpeg, ending in a separator; else the
	 * default folder.
	 */
	private String getFfMpegDir() {
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				if (dir.length() > 0 && new File(dir, "ffmpeg").canExecute()) {
					return dir.endsWith(File.separator) ? dir : dir + File.separator;
				}
			}
		}
		return FFMPEG_DIR_DEFAULT;
	}

	@Override
	public IAppWrap getAppWrap() {
		return appWrap;
	}

	/**
	 * None, so the wrapper is never initialised.
	 */
	@Override
	protected IAppCustomKeyInfo getCustomKeyInfo() {
		return null;
	}

	/**
	 * Every filter of the full program; no OpenCV ffmpeg library (Windows only) and the plain
	 * colour pickers. The codec lists are built on first use, since OutputCodec reads a label when
	 * it loads.
	 */
	private static class Features implements IAppFeatures {

		private final Set<String> on = new HashSet<>(Arrays.asList(FEATURE_DENOISE, FEATURE_DEFLICKER,
				FEATURE_ROUNDEDCORNERS, FEATURE_METADATA, FEATURE_USERPRESETS, FEATURE_LPL, FEATURE_FILTERSPERSECTION));
		private List<String> videoCodecs = null;
		private List<String> photoCodecs = null;

		@Override
		public boolean hasFeature(String feature) {
			return on.contains(feature);
		}

		/**
		 * The video formats by display name, frame sequences included; a hardware encoder only
		 * where it is supported.
		 */
		@Override
		public synchronized List<String> getVideoCodecs() {
			if (videoCodecs == null) {
				List<String> list = new ArrayList<>();
				for (String name : OutputCodec.OUT_CODECS_VID) {
					if (name.equals(OutputCodec.OUT_FORMAT_MP4_H264_MAC_VIDEOTOOLBOX)) {
						if (!CodecH264Mp4MacVideotoolbox.isSupported()) continue;
					} else if (name.equals(OutputCodec.OUT_FORMAT_MP4_H264_WIN_NVENC)) {
						if (!CodecH264Mp4WinNvEnc.isSupported()) continue;
					}
					list.add(name);
				}
				// getCodec also makes these, which the fixed list leaves out
				list.addAll(Arrays.asList(OutputCodecVideoAsFramesJpg.OUT_FORMAT_JPGS,
						OutputCodecVideoAsFramesPng.OUT_FORMAT_PNGS));
				videoCodecs = list;
			}
			return videoCodecs;
		}

		@Override
		public synchronized List<String> getPhotoCodecs() {
			if (photoCodecs == null) {
				photoCodecs = new ArrayList<>(Arrays.asList(OutputCodec.OUT_CODECS_IMG));
			}
			return photoCodecs;
		}
	}
}
