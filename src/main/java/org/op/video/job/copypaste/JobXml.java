/*
 * Converts a video Job to XML text and loads such text back into an existing Job. Writing builds
 * one string: getXml(Job) opens the job element, appendJobParts writes one element per job part
 * with its enabled flag as an attribute, getXml(Job, OutputSettings) adds the output block, and
 * each cut section repeats its frame range plus its own parts. Reading goes the other way:
 * parseXml(String) builds a DOM, and each child of the root passes through parseSettingsNode,
 * which sends it to parseJobParts by element name and handles the output and sections elements
 * itself. Both directions rely on the same tag constants, so a tag changed on only one side no
 * longer matches on load.
 */
package org.op.video.job.copypaste;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.op.opencv.palette.ColorMap;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.job.jobparts.JobPartOverlays;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.job.jobparts.OverlayImage;
import org.op.video.job.jobparts.OverlayText;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state of its own beyond the context passed to BaseXml; all element names live in the
 * constants below and are shared by the writing and reading methods.
 */
public class JobXml extends BaseXml {

	/**
	 * Written in place of a camera display name when the fisheye part has no camera, so the camera
	 * element is present either way.
	 */
	private static final String S_NULL = "null";
	private static final String S_ENABLED = "enabled";

	/**
	 * Element holding a cut section's isMergeOwnJobPartsWithJob flag; the writer and the reader in
	 * this class both use this tag for that flag.
	 */
	private static final String S_OVERRIDEFILTERS = "overridefilters";

	public static final String S_JOB = "job";
	private static final String S_INTERLACED = "interlaced";
	private static final String S_JPCOLOR = "jpColor";
	private static final String S_SATURATION = "saturation";
	private static final String S_TEMP = "temp";
	private static final String S_TINT = "tint";
	private static final String S_SHADOW = "shadows";
	private static final String S_HIGHLIGHT = "highlights";
	private static final String S_SHADOW_COL_STR = "shadowscolstr";
	private static final String S_HIGHLIGHT_COL_STR = "highlightscolstr";
	private static final String S_SHADOW_COL = "shadowscol";
	private static final String S_HIGHLIGHT_COL = "highlightscol";
	private static final String S_EXPOSURE = "exposure";

	private static final String S_LEVELSLO = "levelsLow";
	private static final String S_LEVELSMID = "levelsMid";
	private static final String S_LEVELSHI = "levelsHigh";

	private static final String S_JPFISHEYE = "jpFisheye";
	private static final String S_CAMERA = "camera";

	private static final String S_JPNOISE = "jpNoise";
	private static final String S_DENOISEDEVICE = "denoisedevice";
	/**
	 * Shared by several parts with different meanings: fisheye and noise strength, shake
	 * sensitivity, sharpen strength, effect opacity and tilt-shift strength all go under this tag,
	 * each inside its own part element so the lookups stay apart.
	 */
	private static final String S_STRENGTH = "strength";
	private static final String S_MULTIFRAMES = "multiframes";

	private static final String S_JPROTATE = "jpRotate";
	private static final String S_ANGLE = "angle";
	private static final String S_ASPECT_LOCK = "aspectlocked";
	private static final String S_ASPECT_W = "aspectw";
	private static final String S_ASPECT_H = "aspecth";

	private static final String S_JPSHAKE = "jpShake";
	private static final String S_ADAPTIVE = "adaptive";
	private static final String S_NRFRAMES = "nrframes";

	private static final String S_JPSHARPEN = "jpSharpen";

	private static final String S_JPROUNDEDCORNERS = "jpRoundedCorners";
	private static final String S_RADIUS = "radius";
	private static final String S_RC_COLOR = "color";

	private static final String S_OUTPUT = "output";
	private static final String S_FORMAT = "format";
	private static final String S_SPEED = "speed";
	private static final String S_QUALITY = "quality";
	/**
	 * These tags hold the output size from OutputSettings.getOutSize, cast to int when written.
	 */
	private static final String S_WIDTH_NOCROP = "width";
	private static final String S_HEIGHT_NOCROP = "height";
	private static final String S_REMAUDIO = "remaudio";
	private static final String S_SECTIONSINDIV = "sectionsindiv";

	private static final String S_JPFLICKER = "jpFlicker";
	private static final String S_THRESH = "thresh";
	private static final String S_WINDOW = "window";

	private static final String S_JPEFFECT = "jpEffect";
	private static final String S_JPSPEED = "jpSpeed";
	private static final String S_EFFECT = "effect";

	private static final String S_FPS = "fps";

	private static final String S_VOLUME = "volume";
	private static final String S_MUSIC = "music";

	private static final String S_FLIPH = "flipH";
	private static final String S_FLIPV = "flipV";

	private static final String S_BLACKPOINT = "blackpoint";
	private static final String S_WHITEPOINT = "whitepoint";
	private static final String S_VIGNETTE = "vignette";

	private static final String S_JPTILTSHIFT = "jpTiltShift";
	private static final String S_ALPHA = "alpha";
	private static final String S_SIZE = "size";
	private static final String S_HIQUAL = "hiqual";
	private static final String S_ZOOM = "zoom";
	/**
	 * The x, y, w and h tags are reused: inside the rotate part they hold the crop rectangle,
	 * inside the tilt-shift part only x and y are written and hold its position; each sits in its
	 * own part element, so they do not clash.
	 */
	private static final String S_X = "x";
	private static final String S_Y = "y";
	private static final String S_W = "w";
	private static final String S_H = "h";

	private static final String S_SECTIONS = "sections";
	private static final String S_SECTION = "section";
	/**
	 * Same text as S_OVERLAY_START and S_OVERLAY_END; each is looked up only among the children of
	 * its own section or overlay element.
	 */
	private static final String S_START = "start";
	private static final String S_END = "end";

	public static final String S_META_ARTIST = "metaartist";
	public static final String S_META_ENABLED = "metaenable";
	public static final String S_META_TITLE = "metatitle";
	public static final String S_META_COPYRIGHT = "metacopyright";
	public static final String S_META_COMMENT = "metacomment";

	private static final String S_JPTEXT = "jpText";

	private static final String S_JPOVERLAYS = "jpOverlays";

	private static final String S_OVERLAY_OFFSET_X = "xoffset";
	private static final String S_OVERLAY_OFFSET_Y = "yoffset";
	private static final String S_OVERLAY_TEXT = "textpiece";
	private static final String S_OVERLAY_IMAGE = "overlayimage";
	private static final String S_OVERLAY_START = "start";
	private static final String S_OVERLAY_END = "end";
	private static final String S_OVERLAY_TEXT_TEXT = "text";
	private static final String S_OVERLAY_TEXT_COLOR = "color";
	private static final String S_OVERLAY_TEXT_COLOR_STROKE = "colorstroke";
	private static final String S_OVERLAY_HALIGN = "halign";
	private static final String S_OVERLAY_VALIGN = "valign";
	private static final String S_OVERLAY_TEXT_STROKE = "stroke";
	private static final String S_OVERLAY_TEXT_FONT = "font";

	private static final String S_OUTPUT_IMG_AS_VIDEO_DURATION = "outimgasvideodur";

	/**
	 * Element names for the masked overlay part and its two children, a file name and a frame
	 * index.
	 */
	private static final String S_JPMASKEDOVERLAY = "maskedoverlay";
	private static final String S_MASKED_FROMFILE = "filename";
	private static final String S_MASKED_INDEX = "index";

	private static final String S_BLEND_MODE = "blend";

	private static final String S_BOUNCE = "bounce";
	private static final String S_LOOP_CNT = "loop";
	private static final String S_FINALDELAYSEC = "finaldelay";
	private static final String S_SEAMLESSLOOPSEC = "seamlessms";
	private static final String S_ISLOOP = "isloop";
	private static final String S_ISLOOPFOREVER = "isloopforever";
	private static final String S_ISFINALDELAY = "isfinaldelay";
	private static final String S_ISSEAMLESSLOOP = "isseamless";
	private static final String S_JPWATERMARK = "watermark";
	private static final String S_ID = "id";

	/**
	 * The colormap part stores its whole map as one serialized string under the map element, plus
	 * a background pixel coordinate and an artifacts flag.
	 */
	private static final String S_JPCOLORMAP = "colormap";
	private static final String S_JPCM_MAP = "map";
	private static final String S_JPCM_BGX = "bgpixelx";
	private static final String S_JPCM_BGY = "bgpixely";
	private static final String S_JPCM_REMOVEARTIFACTS = "removeartifacts";

	private static final String S_JPANIMATE = "anim";
	private static final String S_ANIMPRESET = "animpreset";
	private static final String S_ANIMEXTENDCANVAS = "extendcanvas";
	private static final String S_ANIMFWBW = "forwbackw";
	private static final String S_ANIMSPEED = "speed";
	private static final String S_ANIMDELAYMS = "delay";
	private static final String S_ANIMISDELAY = "isdelay";

	/**
	 * The context kept by BaseXml is read back through getContext to build StringTools and to look
	 * up the CameraLibrary.
	 */
	public JobXml(IContext c) {
		super(c);
	}

	/**
	 * Writes the animation part as an element carrying the enabled attribute and four children;
	 * the anim branch of parseJobParts reads the same four back, with defaults for any that are
	 * absent.
	 */
	private void appendAnimate(JobParts jps, StringBuilder xml) {
		JobPartAnimate jpa = jps.getAnimate();
		xml.append(open(JobXml.S_JPANIMATE, S_ENABLED, jpa.isEnabled()));
		xml.append(openClose(JobXml.S_ANIMPRESET, jpa.getPresetName()));
		xml.append(
				openClose(JobXml.S_ANIMEXTENDCANVAS, jpa.isExtendCanvas()));
		xml.append(openClose(JobXml.S_ANIMSPEED, jpa.getSpeed()));
		xml.append(
				openClose(JobXml.S_ANIMFWBW, jpa.isForwardBackward()));
		xml.append(close(JobXml.S_JPANIMATE));
	}

	private void appendColor(JobParts jps, StringBuilder xml) {
		// Every append method follows the same shape: open the part element with its enabled
		// attribute, one child element per setting, then close. getEnabledAttrib reads the
		// attribute back.
		xml.append(open(S_JPCOLOR, S_ENABLED, jps.getColor().isEnabled()));

		xml.append(openClose(S_SATURATION,
				jps.getColor().getSaturation()));
		// The three levels values are written as separate elements and read back together through
		// one setLevels call.
		xml.append(openClose(S_LEVELSLO,
				jps.getColor().getLevelsLow()));
		xml.append(openClose(S_LEVELSMID,
				jps.getColor().getLevelsMid()));
		xml.append(openClose(S_LEVELSHI,
				jps.getColor().getLevelsHigh()));
		xml.append(openClose(S_TEMP, jps.getColor().getTemp()));
		xml.append(openClose(S_TINT, jps.getColor().getTint()));
		xml.append(
				openClose(S_EXPOSURE, jps.getColor().getExposure()));

		xml.append(openClose(S_SHADOW,
				jps.getColor().getShadowRecovery()));
		xml.append(openClose(S_HIGHLIGHT,
				jps.getColor().getHighlightRecovery()));

		xml.append(openClose(S_SHADOW_COL_STR,
				jps.getColor().getShadowColorStrength()));
		xml.append(openClose(S_SHADOW_COL,
				jps.getColor().getShadowColor()));

		xml.append(openClose(S_HIGHLIGHT_COL_STR,
				jps.getColor().getHighlightColorStrength()));
		xml.append(openClose(S_HIGHLIGHT_COL,
				jps.getColor().getHighlightColor()));

		xml.append(openClose(S_BLACKPOINT,
				jps.getColor().getBlackPoint()));
		xml.append(openClose(S_WHITEPOINT,
				jps.getColor().getWhitePoint()));
		xml.append(openClose(S_VIGNETTE,
				jps.getColor().getVignette()));

		xml.append(close(S_JPCOLOR));
	}

	private void appendColorMap(JobParts jps, StringBuilder xml) {
		JobPartColorMap jpcm = jps.getColorMap();
		xml.append(
				open(JobXml.S_JPCOLORMAP, S_ENABLED, jpcm.isEnabled()));

		// The color map is first turned into a HashMap of strings and then serialized by
		// StringTools into a single string so it fits in one text element; parseJobParts runs the
		// same two steps in reverse.
		HashMap<String, String> cmMap = ColorMap
				.toSerializable(jpcm.getColorMap());
		String cmMapStr = new StringTools(getContext())
				.serializeToString(cmMap);
		xml.append(openClose(JobXml.S_JPCM_MAP, cmMapStr));
		xml.append(
				openClose(JobXml.S_JPCM_BGX, jpcm.getBgPixelCoordX()));
		xml.append(
				openClose(JobXml.S_JPCM_BGY, jpcm.getBgPixelCoordY()));
		xml.append(openClose(JobXml.S_JPCM_REMOVEARTIFACTS,
				jpcm.isRemoveJpegArtifacts()));

		xml.append(close(JobXml.S_JPCOLORMAP));
	}

	private void appendEffect(JobParts jps, StringBuilder xml) {
		// The effect's opacity goes under the strength tag and its blend mode as a plain value
		// under blend.
		xml.append(open(S_JPEFFECT, S_ENABLED, jps.getEffect().isEnabled()));

		xml.append(openClose(S_EFFECT, jps.getEffect().getEffectName()));
		xml.append(
				openClose(S_STRENGTH, jps.getEffect().getOpacity()));
		xml.append(openClose(S_BLEND_MODE, jps.getEffect().getBlendMode()));

		xml.append(close(S_JPEFFECT));
	}

	private void appendFisheye(JobParts jps, StringBuilder xml) {
		xml.append(
				open(S_JPFISHEYE, S_ENABLED, jps.getFisheye().isEnabled()));

		// A null camera is stored as the S_NULL text rather than skipped; on load that text is
		// looked up by display name like any other.
		if (jps.getFisheye().getCamera() != null) {
			String displayName = jps.getFisheye().getCamera().getDisplayName();
			xml.append(openClose(S_CAMERA, displayName));
		} else {
			xml.append(openClose(S_CAMERA, S_NULL));
		}

		xml.append(openClose(S_STRENGTH,
				jps.getFisheye().getStrength()));
		xml.append(close(S_JPFISHEYE));
	}

	private void appendFlicker(JobParts jps, StringBuilder xml) {
		xml.append(
				open(S_JPFLICKER, S_ENABLED, jps.getFlicker().isEnabled()));

		xml.append(openClose(S_THRESH, jps.getFlicker().getThreshold()));
		xml.append(openClose(S_WINDOW, jps.getFlicker().getWindow()));
		xml.append(close(S_JPFLICKER));
	}

	/**
	 * The order here fixes the order of part elements inside the job and inside every section. The
	 * reader picks a branch by element name, not by position, so order affects only the text
	 * produced. Both the job's own parts and each cut section's parts go through this method, so a
	 * part added here appears in both places.
	 */
	private void appendJobParts(JobParts jps, StringBuilder xml) {
		appendColor(jps, xml);
		appendColorMap(jps, xml);
		appendFisheye(jps, xml);
		appendNoise(jps, xml);
		appendRotate(jps, xml);
		appendShake(jps, xml);
		appendSharpen(jps, xml);
		appendFlicker(jps, xml);
		appendEffect(jps, xml);
		appendSpeed(jps, xml);
		appendOverlays(jps, xml);
		appendMaskedOverlay(jps, xml);
		appendRoundedCorners(jps, xml);
		appendTiltShift(jps, xml);
		appendAnimate(jps, xml);
	}

	/**
	 * The masked overlay keeps a source file name and a frame index; the reader restores both
	 * without defaults.
	 */
	private void appendMaskedOverlay(JobParts jps, StringBuilder xml) {
		xml.append(open(JobXml.S_JPMASKEDOVERLAY, S_ENABLED,
				jps.getMaskedOverlay().isEnabled()));

		xml.append(openClose(JobXml.S_MASKED_FROMFILE,
				jps.getMaskedOverlay().getOverlayFromFile()));
		xml.append(openClose(JobXml.S_MASKED_INDEX,
				jps.getMaskedOverlay().getOverlayFromVideoFrameIndex()));
		xml.append(close(JobXml.S_JPMASKEDOVERLAY));
	}

	private void appendNoise(JobParts jps, StringBuilder xml) {
		xml.append(open(S_JPNOISE, S_ENABLED, jps.getNoise().isEnabled()));

		xml.append(openClose(S_DENOISEDEVICE,
				jps.getNoise().getDenoiseDevice()));
		xml.append(openClose(S_STRENGTH, jps.getNoise().getStrength()));
		xml.append(
				openClose(S_MULTIFRAMES, jps.getNoise().isMultiFrames()));
		xml.append(close(S_JPNOISE));
	}

	private void appendOverlays(JobParts jps, StringBuilder xml) {
		xml.append(
				open(S_JPOVERLAYS, S_ENABLED, jps.getOverlays().isEnabled()));
		// Each overlay is turned into text through getXml(OverlayBase), which yields an empty
		// string for a subclass that is neither text nor image, so such overlays add nothing to
		// the element.
		for (int i = 0; i < jps.getOverlays().getOverlaysList().size(); i++) {
			try {
				OverlayBase to = jps.getOverlays().getOverlaysList().get(i);
				String str = getXml(to);
				xml.append(str);
			} catch (Exception ex) {
				// overlays that fail to serialize are skipped
			}
		}
		xml.append(close(S_JPOVERLAYS));
	}

	private void appendRotate(JobParts jps, StringBuilder xml) {
		xml.append(
				open(S_JPROTATE, S_ENABLED, jps.getRotateCrop().isEnabled()));

		xml.append(openClose(S_ANGLE, jps.getRotateCrop().getAngle()));
		xml.append(openClose(S_ASPECT_LOCK,
				jps.getRotateCrop().isAspectRatioLocked()));
		xml.append(openClose(S_ASPECT_H, jps.getRotateCrop().getAspectH()));
		xml.append(openClose(S_ASPECT_W, jps.getRotateCrop().getAspectW()));
		// The crop rectangle's four fields are written as plain values; the reader rebuilds a
		// Rectangle4d from them, falling back to 0, 0, 1, 1 when they are absent.
		xml.append(
				openClose(S_X, jps.getRotateCrop().getCropRect().x));
		xml.append(
				openClose(S_Y, jps.getRotateCrop().getCropRect().y));
		xml.append(
				openClose(S_W, jps.getRotateCrop().getCropRect().w));
		xml.append(
				openClose(S_H, jps.getRotateCrop().getCropRect().h));
		xml.append(openClose(S_FLIPH, jps.getRotateCrop().isFlipH()));
		xml.append(openClose(S_FLIPV, jps.getRotateCrop().isFlipV()));
		xml.append(close(S_JPROTATE));
	}

	private void appendRoundedCorners(JobParts jps, StringBuilder xml) {
		JobPartRoundedCorners jprc = jps.getRoundedCorners();
		xml.append(open(S_JPROUNDEDCORNERS, S_ENABLED, jprc.isEnabled()));

		xml.append(openClose(S_RADIUS, jprc.getRadius()));
		xml.append(openClose(S_RC_COLOR, jprc.getColor()));
		xml.append(close(S_JPROUNDEDCORNERS));
	}

	private void appendShake(JobParts jps, StringBuilder xml) {
		xml.append(open(S_JPSHAKE, S_ENABLED, jps.getShake().isEnabled()));

		// The shake sensitivity is stored under the strength tag and its smoothing frame count
		// under nrframes.
		xml.append(openClose(S_STRENGTH, jps.getShake().getSensitivity()));
		xml.append(
				openClose(S_NRFRAMES, jps.getShake().getSmoothNrFrames()));
		xml.append(openClose(S_ADAPTIVE, jps.getShake().isAdaptiveCrop()));
		xml.append(close(S_JPSHAKE));
	}

	private void appendSharpen(JobParts jps, StringBuilder xml) {
		xml.append(
				open(S_JPSHARPEN, S_ENABLED, jps.getSharpen().isEnabled()));

		xml.append(openClose(S_STRENGTH, jps.getSharpen().getStrength()));
		xml.append(close(S_JPSHARPEN));
	}

	private void appendSpeed(JobParts jps, StringBuilder xml) {
		xml.append(open(S_JPSPEED, S_ENABLED, jps.getSpeed().isEnabled()));

		xml.append(openClose(S_SPEED, jps.getSpeed().getSpeed()));
		xml.append(close(S_JPSPEED));
	}

	private void appendTiltShift(JobParts jps, StringBuilder xml) {
		JobPartTiltShift ts = jps.getTiltShift();
		xml.append(open(S_JPTILTSHIFT, S_ENABLED, ts.isEnabled()));

		xml.append(openClose(S_X, ts.getX()));
		xml.append(openClose(S_Y, ts.getY()));

		xml.append(openClose(S_STRENGTH, ts.getStrength()));
		xml.append(openClose(S_ALPHA, ts.getAlpha()));
		xml.append(openClose(S_HIQUAL, ts.isHiQuality()));
		xml.append(openClose(S_ZOOM, ts.isZoom()));
		xml.append(openClose(S_SIZE, ts.getSize()));
		xml.append(close(S_JPTILTSHIFT));
	}

	/**
	 * Returns the enabled attribute parsed with Boolean.parseBoolean, so any text other than a
	 * case-insensitive "true" gives false. For a node with no attributes, such as a whitespace
	 * text node between elements, getAttributes returns null and the thrown exception also leads
	 * to false, as does an absent attribute.
	 */
	private boolean getEnabledAttrib(Node node) {
		try {
			boolean enabled = Boolean.parseBoolean(
					node.getAttributes().getNamedItem(S_ENABLED).getNodeValue());
			return enabled;
		} catch (Exception ex) {
			// missing attribute counts as disabled
		}
		return false;
	}

	/**
	 * Builds the full job document: the job element wraps the job's own parts, the output block
	 * and a sections block. A null job yields an empty string rather than an empty element.
	 */
	public String getXml(Job j) {
		if (j == null) {
			return "";
		}
		JobParts jps = j.getJobParts();
		OutputSettings os = j.getOutputSettings();

		StringBuilder xml = new StringBuilder();
		xml.append(open(S_JOB));
		appendJobParts(jps, xml);
		xml.append(getXml(j, os));

		xml.append(open(S_SECTIONS));
		// Each cut section is written with its frame range, enabled flag and override flag as
		// child elements, followed by its own full set of parts, so a section nests the same part
		// elements as the job.
		for (CutSection cs : j.getCutSections().getList()) {
			xml.append(open(S_SECTION));
			xml.append(openClose(S_START, cs.getStartFrame()));
			xml.append(openClose(S_END, cs.getEndFrame()));
			xml.append(openClose(S_ENABLED, cs.isEnabled()));
			xml.append(openClose(S_OVERRIDEFILTERS,
					cs.isMergeOwnJobPartsWithJob()));
			appendJobParts(cs.getJobParts(), xml);
			xml.append(close(S_SECTION));
		}
		xml.append(close(S_SECTIONS));

		xml.append(close(S_JOB));

		return xml.toString();
	}

	/**
	 * Builds only the output element. The job may be null, in which case the interlaced element is
	 * left out; os, its codec and its meta object are used without a null check.
	 */
	public String getXml(Job j, OutputSettings os) {

		StringBuilder xml = new StringBuilder();
		xml.append(open(S_OUTPUT));
		if (j != null) {
			xml.append(openClose(S_INTERLACED, j.isInterlaced()));
		}
		xml.append(openClose(S_FORMAT, os.getOutCodec().getDisplayName()));
		xml.append(openClose(S_QUALITY, os.getQuality()));

		Size s = os.getOutSize();
		// The size is held as doubles and cast to int, which drops any fraction: a width of 1919.7
		// is written as 1919.
		xml.append(openClose(S_WIDTH_NOCROP, (int) s.width));
		xml.append(openClose(S_HEIGHT_NOCROP, (int) s.height));

		xml.append(openClose(S_FPS, os.getOutFps()));

		xml.append(openClose(S_REMAUDIO, os.isRemoveAudio()));
		xml.append(openClose(S_SECTIONSINDIV,
				os.isExportSectionsIndividually()));
		xml.append(openClose(S_OUTPUT_IMG_AS_VIDEO_DURATION,
				os.getImageOutputAsVideoDurationS()));

		xml.append(openClose(S_VOLUME, os.getAudioVolume()));
		xml.append(openClose(S_MUSIC, os.getMusicStream()));

		xml.append(openClose(S_META_ENABLED, os.getMeta().isEnabled()));
		xml.append(openClose(S_META_ARTIST, os.getMeta().getArtist()));
		xml.append(openClose(S_META_TITLE, os.getMeta().getTitle()));
		xml.append(
				openClose(S_META_COPYRIGHT, os.getMeta().getCopyright()));
		xml.append(openClose(S_META_COMMENT, os.getMeta().getComment()));

		xml.append(openClose(S_BOUNCE, os.isBounce()));
		xml.append(openClose(S_LOOP_CNT, os.getLoopCount()));
		xml.append(openClose(S_FINALDELAYSEC, os.getFinalDelaySec()));
		xml.append(openClose(S_SEAMLESSLOOPSEC, os.getSeamlessLoopSec()));
		xml.append(openClose(S_ISLOOP, os.isLoop()));
		xml.append(openClose(S_ISLOOPFOREVER, os.isLoopForever()));
		xml.append(openClose(S_ISFINALDELAY, os.isFinalDelay()));
		xml.append(openClose(S_ISSEAMLESSLOOP, os.isSeamlessLoop()));

		xml.append(close(S_OUTPUT));

		return xml.toString();
	}

	/**
	 * Picks a writer by runtime type, testing OverlayText first. Anything else, including null
	 * since instanceof is false for null, returns an empty string.
	 */
	public String getXml(OverlayBase ob) {
		if (ob instanceof OverlayText) {
			return getXml((OverlayText) ob);
		}
		if (ob instanceof OverlayImage) {
			return getXml((OverlayImage) ob);
		}

		return "";
	}

	/**
	 * Writes frame range, offsets, opacity under the alpha tag, alignments, size and image id; the
	 * shared fields are read back in parseJobPartOverlays and size and id in parseOverlayImage.
	 */
	public String getXml(OverlayImage to) {
		StringBuilder xml = new StringBuilder();
		xml.append(open(S_OVERLAY_IMAGE));

		xml.append(openClose(S_OVERLAY_START, to.getStartFrame()));
		xml.append(openClose(S_OVERLAY_END, to.getEndFrame()));

		xml.append(
				openClose(S_OVERLAY_OFFSET_X, to.getXOffset()));
		xml.append(
				openClose(S_OVERLAY_OFFSET_Y, to.getYOffset()));

		xml.append(openClose(S_ALPHA, to.getOpacity()));
		xml.append(openClose(S_OVERLAY_HALIGN, to.gethAlign()));
		xml.append(openClose(S_OVERLAY_VALIGN, to.getvAlign()));

		xml.append(openClose(S_SIZE, to.getSize()));
		xml.append(openClose(S_ID, to.getImageId()));

		xml.append(close(S_OVERLAY_IMAGE));

		return xml.toString();
	}

	/**
	 * Text overlays add text and stroke colors, font, the text itself and a stroke flag to the
	 * fields they share with image overlays.
	 */
	public String getXml(OverlayText to) {
		StringBuilder xml = new StringBuilder();
		xml.append(open(S_OVERLAY_TEXT));

		xml.append(openClose(S_OVERLAY_START, to.getStartFrame()));
		xml.append(openClose(S_OVERLAY_END, to.getEndFrame()));
		xml.append(openClose(S_OVERLAY_TEXT_COLOR, to.getColorText()));
		xml.append(openClose(S_OVERLAY_TEXT_COLOR_STROKE,
				to.getColorStroke()));
		xml.append(openClose(S_OVERLAY_TEXT_FONT, to.getFont()));

		xml.append(
				openClose(S_OVERLAY_OFFSET_X, to.getXOffset()));
		xml.append(
				openClose(S_OVERLAY_OFFSET_Y, to.getYOffset()));

		xml.append(openClose(S_ALPHA, to.getOpacity()));
		xml.append(openClose(S_OVERLAY_HALIGN, to.gethAlign()));
		xml.append(openClose(S_OVERLAY_VALIGN, to.getvAlign()));
		xml.append(openClose(S_OVERLAY_TEXT_TEXT, to.getText()));
		xml.append(openClose(S_OVERLAY_TEXT_STROKE, to.isStroke()));

		xml.append(close(S_OVERLAY_TEXT));

		return xml.toString();
	}

	/**
	 * Clearing the list first makes a reload replace the overlays instead of adding to them. Only
	 * textpiece and overlayimage children create overlays; whitespace text nodes and other
	 * elements leave ovrbase null and are skipped. The type-specific parse runs first and the
	 * shared fields are set afterwards, so halign and valign are read twice for text overlays,
	 * with the same defaults 0 and 3.
	 */
	private void parseJobPartOverlays(Node node, JobPartOverlays jpOverlays) {
		jpOverlays.getOverlaysList().clear();
		NodeList overlaysList = node.getChildNodes();
		for (int s = 0; s < overlaysList.getLength(); s++) {
			Node sect = overlaysList.item(s);
			OverlayBase ovrbase = null;
			if (sect.getNodeName().equals(JobXml.S_OVERLAY_TEXT)) {
				ovrbase = new OverlayText(jpOverlays.getJob());
				parseOverlayText(sect, (OverlayText) ovrbase);
			} else if (sect.getNodeName().equals(JobXml.S_OVERLAY_IMAGE)) {
				ovrbase = new OverlayImage(jpOverlays.getJob());
				parseOverlayImage(sect, (OverlayImage) ovrbase);
			}
			if (null != ovrbase) {
				ovrbase.setStartFrame(
						getChildNodeValueInt(sect, JobXml.S_OVERLAY_START));
				ovrbase.setEndFrame(
						getChildNodeValueInt(sect, JobXml.S_OVERLAY_END));
				ovrbase.sethAlign(getChildNodeValueInt(sect,
						JobXml.S_OVERLAY_HALIGN, 0));
				ovrbase.setvAlign(getChildNodeValueInt(sect, S_OVERLAY_VALIGN,
						3));
				ovrbase.setXOffset(getChildNodeValueInt(sect,
						JobXml.S_OVERLAY_OFFSET_X));
				ovrbase.setYOffset(getChildNodeValueInt(sect,
						JobXml.S_OVERLAY_OFFSET_Y));
				// Opacity is read from the alpha tag with 1.0 passed as the default.
				ovrbase.setOpacity(getChildNodeValueDouble(sect, S_ALPHA, 1.0));
				jpOverlays.getOverlaysList().add(ovrbase);
			}
		}
	}

	/**
	 * Reads one part element into jps, choosing the branch by element name; a name that matches no
	 * part leaves jps unchanged, which is how start, end and other non-part children of a section
	 * are passed over. The enabled attribute is read once up front for whichever branch runs.
	 */
	private void parseJobParts(Node node, JobParts jps,
			boolean loadReferencedData) {
		boolean enabled = getEnabledAttrib(node);
		String nodename = node.getNodeName();
		if (nodename.equals(JobXml.S_JPCOLOR)) {
			jps.getColor().setEnabled(enabled);
			// Saturation defaults to 1.0 and exposure to 0.0; black and white points further down
			// default to 0 and 255, vignette to 0.
			jps.getColor().setSaturation(
					getChildNodeValueDouble(node, JobXml.S_SATURATION, 1.0));

			jps.getColor()
					.setExposure(getChildNodeValueDouble(node, S_EXPOSURE, 0.0));

			jps.getColor().setTemp(getChildNodeValueInt(node, S_TEMP));
			jps.getColor().setTint(getChildNodeValueInt(node, S_TINT));

			jps.getColor()
					.setShadowRecovery(getChildNodeValueInt(node, S_SHADOW));
			jps.getColor().setHighlightRecovery(
					getChildNodeValueInt(node, JobXml.S_HIGHLIGHT));

			jps.getColor()
					.setLevels(
							getChildNodeValueDouble(node,
									JobXml.S_LEVELSLO),
							getChildNodeValueDouble(node,
									JobXml.S_LEVELSMID),
							getChildNodeValueDouble(node, JobXml.S_LEVELSHI));

			jps.getColor().setShadowColorStrength(
					getChildNodeValueInt(node, JobXml.S_SHADOW_COL_STR));
			jps.getColor().setHighlightColorStrength(
					getChildNodeValueInt(node, JobXml.S_HIGHLIGHT_COL_STR));

			jps.getColor().setShadowColor(
					getChildNodeValueColor(node, JobXml.S_SHADOW_COL,
							Color.black));
			jps.getColor().setHighlightColor(
					getChildNodeValueColor(node, S_HIGHLIGHT_COL, Color.white));

			jps.getColor().setBlackPoint(
					getChildNodeValueInt(node, JobXml.S_BLACKPOINT, 0));
			jps.getColor().setWhitePoint(
					getChildNodeValueInt(node, JobXml.S_WHITEPOINT, 255));
			jps.getColor().setVignette(
					getChildNodeValueInt(node, JobXml.S_VIGNETTE, 0));
		} else if (nodename.equals(JobXml.S_JPCOLORMAP)) {
			jps.getColorMap().setEnabled(enabled);
			String cmMapStr = getChildNodeValueString(node, JobXml.S_JPCM_MAP);
			// If the stored string does not deserialize to a HashMap, the cast throws and the
			// exception reaches parseSettingsNode, which prints it; the enabled flag already set
			// stays, and the later fields of this branch are not set.
			Object m = (new StringTools(getContext()))
					.deserializeFromString(cmMapStr);
			@SuppressWarnings("unchecked")
			HashMap<String, String> m2 = (HashMap<String, String>) m;
			ColorMap cm = ColorMap.fromSerializable(m2);

			jps.getColorMap().setColorMap(cm);
			jps.getColorMap().setBgPixelCoord(
					getChildNodeValueInt(node, JobXml.S_JPCM_BGX, 0),
					getChildNodeValueInt(node, JobXml.S_JPCM_BGY, 0));
			jps.getColorMap()
					.setRemoveJpegArtifacts(getChildNodeValueBool(node,
							JobXml.S_JPCM_REMOVEARTIFACTS, true));
		} else if (nodename.equals(JobXml.S_JPANIMATE)) {
			jps.getAnimate().setEnabled(enabled);
			jps.getAnimate().setPresetName(
					getChildNodeValueString(node, JobXml.S_ANIMPRESET));
			jps.getAnimate().setExtendCanvas(getChildNodeValueBool(node,
					JobXml.S_ANIMEXTENDCANVAS, true));
			jps.getAnimate().setForwardBackward(
					getChildNodeValueBool(node, JobXml.S_ANIMFWBW, false));
			jps.getAnimate().setSpeed(
					getChildNodeValueDouble(node, JobXml.S_ANIMSPEED, 1.0));
		} else if (nodename.equals(JobXml.S_JPFISHEYE)) {
			jps.getFisheye().setEnabled(enabled);

			String cam = getChildNodeValueString(node, S_CAMERA);
			// The camera is found by the display name that appendFisheye wrote, through the
			// CameraLibrary instance for this context.
			Camera camera = CameraLibrary.getInstance(getContext())
					.getCameraByDisplayName(cam);
			jps.getFisheye().setCamera(camera);

			double str = getChildNodeValueDouble(node, S_STRENGTH, 1.0);
			jps.getFisheye().setStrength(str);
		} else if (nodename.equals(JobXml.S_JPNOISE)) {
			jps.getNoise().setEnabled(enabled);
			jps.getNoise().setDenoiseDevice(
					getChildNodeValueString(node, JobXml.S_DENOISEDEVICE));
			jps.getNoise()
					.setStrength(getChildNodeValueDouble(node, S_STRENGTH));
			jps.getNoise()
					.setMultiFrames(
							getChildNodeValueBool(node, JobXml.S_MULTIFRAMES));
		} else if (nodename.equals(JobXml.S_JPROTATE)) {
			// The aspect default depends on the job: with a known original size an absent aspect
			// falls back to that size, e.g. 1920 by 1080; without one it falls back to 1 by 1.
			// Both branches pass width then height to setAspect.
			Size origs = jps.getJob().getOriginalSize();
			if (origs != null) {
				int h = getChildNodeValueInt(node, JobXml.S_ASPECT_H,
						(int) origs.height);
				int w = getChildNodeValueInt(node, JobXml.S_ASPECT_W,
						(int) origs.width);
				jps.getRotateCrop().setAspect(w, h);
			} else {
				// no original size known, fall back to a 1:1 aspect
				int w = getChildNodeValueInt(node, JobXml.S_ASPECT_W, 1);
				int h = getChildNodeValueInt(node, JobXml.S_ASPECT_H, 1);
				jps.getRotateCrop().setAspect(w, h);
			}

			jps.getRotateCrop()
					.setAngle(getChildNodeValueDouble(node, JobXml.S_ANGLE));
			// When the element is absent, the aspect lock defaults to true for video input and
			// false for image input, taken from the job's input file.
			jps.getRotateCrop()
					.setAspectRatioLocked(getChildNodeValueBool(node,
							JobXml.S_ASPECT_LOCK,
							!jps.getJob().getInputFile().isImage()));

			jps.getRotateCrop().setFlipV(getChildNodeValueBool(node, S_FLIPV));
			jps.getRotateCrop().setFlipH(getChildNodeValueBool(node, S_FLIPH));

			double x = getChildNodeValueDouble(node, JobXml.S_X, 0.0);
			double y = getChildNodeValueDouble(node, JobXml.S_Y, 0.0);
			double w = getChildNodeValueDouble(node, JobXml.S_W, 1.0);
			double h = getChildNodeValueDouble(node, JobXml.S_H, 1.0);
			Rectangle4d r = new Rectangle4d(x, y, w, h);
			jps.getRotateCrop().setCropRect(r);

			jps.getRotateCrop().setEnabled(enabled);
		} else if (nodename.equals(S_JPSHAKE)) {
			jps.getShake().setEnabled(enabled);
			jps.getShake()
					.setSensitivity(getChildNodeValueDouble(node, S_STRENGTH));
			jps.getShake().setSmoothNrFrames(
					getChildNodeValueDouble(node, S_NRFRAMES));
			jps.getShake().setAdaptiveCrop(
					getChildNodeValueBool(node, JobXml.S_ADAPTIVE));
		} else if (nodename.equals(JobXml.S_JPSHARPEN)) {
			jps.getSharpen().setEnabled(enabled);
			jps.getSharpen()
					.setStrength(getChildNodeValueDouble(node, S_STRENGTH));
		} else if (nodename.equals(JobXml.S_JPFLICKER)) {
			jps.getFlicker().setEnabled(enabled);
			// Flicker window defaults to 3 and threshold to 35 when their elements are absent.
			jps.getFlicker().setWindow(
					getChildNodeValueInt(node, JobXml.S_WINDOW, 3));
			jps.getFlicker().setThreshold(
					getChildNodeValueInt(node, JobXml.S_THRESH, 35));
		} else if (nodename.equals(JobXml.S_JPEFFECT)) {
			jps.getEffect().setEnabled(enabled);
			jps.getEffect()
					.setEffectName(getChildNodeValueString(node, S_EFFECT));
			jps.getEffect()
					.setOpacity(getChildNodeValueDouble(node, S_STRENGTH, 1.0));
			jps.getEffect()
					.setBlendMode(getChildNodeValueInt(node, S_BLEND_MODE, 0));
		} else if (nodename.equals(JobXml.S_JPSPEED)) {
			jps.getSpeed().setEnabled(enabled);
			jps.getSpeed()
					.setSpeed(getChildNodeValueDouble(node, S_SPEED, 1.0));
		} else if (nodename.equals(JobXml.S_JPOVERLAYS)) {
			jps.getOverlays().setEnabled(enabled);
			parseJobPartOverlays(node, jps.getOverlays());
		} else if (nodename.equals(JobXml.S_JPMASKEDOVERLAY)) {
			jps.getMaskedOverlay().setEnabled(enabled);
			String file = getChildNodeValueString(node,
					JobXml.S_MASKED_FROMFILE);
			jps.getMaskedOverlay().setOverlayFromFile(file);
			int index = getChildNodeValueInt(node, JobXml.S_MASKED_INDEX);
			jps.getMaskedOverlay().setOverlayFromVideoFrameIndex(index);
		} else if (nodename.equals(JobXml.S_JPROUNDEDCORNERS)) {
			JobPartRoundedCorners rc = jps.getRoundedCorners();
			rc.setEnabled(enabled);
			rc.setRadius(getChildNodeValueDouble(node, JobXml.S_RADIUS, 0.0));
			rc.setColor(getChildNodeValueColor(node, S_RC_COLOR,
					JobPartRoundedCorners.DEFAULT_COLOR));
		} else if (nodename.equals(JobXml.S_JPTILTSHIFT)) {
			JobPartTiltShift ts = jps.getTiltShift();
			ts.setEnabled(enabled);
			ts.setX(getChildNodeValueDouble(node, JobXml.S_X, 0.5));
			ts.setY(getChildNodeValueDouble(node, JobXml.S_Y, 0.5));
			// Tilt-shift defaults place the effect at the center, 0.5 and 0.5, with strength 30,
			// size 0.33 and alpha 90.
			ts.setStrength(getChildNodeValueDouble(node, JobXml.S_STRENGTH, 30));
			ts.setSize(getChildNodeValueDouble(node, JobXml.S_SIZE, 0.33));
			ts.setAlpha(getChildNodeValueDouble(node, JobXml.S_ALPHA, 90));
			ts.setHiQuality(getChildNodeValueBool(node, JobXml.S_HIQUAL, false));
			ts.setZoom(getChildNodeValueBool(node, S_ZOOM, false));
		}
	}

	/**
	 * Fills os from an output element. Width and height are read without defaults and the size is
	 * rebuilt from them; quality defaults to 85, fps to 25, image duration and volume to 1.0. The
	 * codec is looked up by the display name that getXml(Job, OutputSettings) writes. Interlaced
	 * is not read here; parseSettingsNode reads it onto the job.
	 */
	public void parseOutputSettings(Node node, OutputSettings os) {
		os.setOutCodec(
				OutputCodec.getCodec(getChildNodeValueString(node, S_FORMAT)));
		os.setQuality(getChildNodeValueInt(node, S_QUALITY, 85));
		int w = getChildNodeValueInt(node, S_WIDTH_NOCROP);
		int h = getChildNodeValueInt(node, S_HEIGHT_NOCROP);
		os.setOutSize(new Size(w, h));
		os.setOutFps(getChildNodeValueDouble(node, S_FPS, 25));
		os.setRemoveAudio(getChildNodeValueBool(node, S_REMAUDIO));
		os.setCutSectionsExportIndividually(
				getChildNodeValueBool(node, S_SECTIONSINDIV));
		os.setImageOutputAsVideoDurationS(getChildNodeValueDouble(node,
				JobXml.S_OUTPUT_IMG_AS_VIDEO_DURATION, 1.0));

		os.setAudioVolume(getChildNodeValueDouble(node, S_VOLUME, 1.0));
		os.setMusicStream(getChildNodeValueString(node, S_MUSIC));

		os.getMeta().setEnabled(
				getChildNodeValueBool(node, JobXml.S_META_ENABLED));
		os.getMeta()
				.setArtist(getChildNodeValueString(node, JobXml.S_META_ARTIST));
		os.getMeta().setComment(
				getChildNodeValueString(node, JobXml.S_META_COMMENT));
		os.getMeta().setCopyright(
				getChildNodeValueString(node, JobXml.S_META_COPYRIGHT));
		os.getMeta()
				.setTitle(getChildNodeValueString(node, JobXml.S_META_TITLE));

		// Loop settings default to off and zero: no bounce, loop count 0, both delays 0.0 seconds,
		// and all four flags false.
		os.setBounce(getChildNodeValueBool(node, JobXml.S_BOUNCE, false));
		os.setLoopCount(getChildNodeValueInt(node, JobXml.S_LOOP_CNT, 0));
		os.setFinalDelaySec(
				getChildNodeValueDouble(node, JobXml.S_FINALDELAYSEC, 0.0));
		os.setSeamlessLoopSec(
				getChildNodeValueDouble(node, JobXml.S_SEAMLESSLOOPSEC, 0.0));

		os.setLoop(getChildNodeValueBool(node, JobXml.S_ISLOOP, false));
		os.setLoopForever(
				getChildNodeValueBool(node, JobXml.S_ISLOOPFOREVER, false));
		os.setFinalDelay(
				getChildNodeValueBool(node, JobXml.S_ISFINALDELAY, false));
		os.setSeamlessLoop(
				getChildNodeValueBool(node, JobXml.S_ISSEAMLESSLOOP, false));
	}

	/**
	 * Image overlay size defaults to 256 and image id to -1 when the elements are absent.
	 */
	public void parseOverlayImage(Node sect, OverlayImage ft) {
		ft.setSize(getChildNodeValueInt(sect, JobXml.S_SIZE, 256));
		ft.setImageId(getChildNodeValueInt(sect, JobXml.S_ID, -1));
	}

	/**
	 * Text colors fall back to the OverlayText default colors. The alignment values set here are
	 * set again by parseJobPartOverlays after this returns.
	 */
	public void parseOverlayText(Node sect, OverlayText ft) {
		ft.setColorText(getChildNodeValueColor(sect,
				JobXml.S_OVERLAY_TEXT_COLOR, OverlayText.DEFAULT_COLOR_TEXT));
		ft.setColorStroke(
				getChildNodeValueColor(sect, JobXml.S_OVERLAY_TEXT_COLOR_STROKE,
						OverlayText.DEFAULT_COLOR_STROKE));
		ft.setFont(getChildNodeValueFont(sect, JobXml.S_OVERLAY_TEXT_FONT));
		ft.sethAlign(
				getChildNodeValueInt(sect, JobXml.S_OVERLAY_HALIGN, 0));
		ft.setvAlign(
				getChildNodeValueInt(sect, JobXml.S_OVERLAY_VALIGN, 3));
		ft.setText(getChildNodeValueString(sect, JobXml.S_OVERLAY_TEXT_TEXT));
		ft.setStroke(
				getChildNodeValueBool(sect, JobXml.S_OVERLAY_TEXT_STROKE));
	}

	/**
	 * Handles one child of the root element. Each child goes through parseJobParts first, so part
	 * elements at this level apply to the job's own parts; output and sections are then handled
	 * here. Any exception is printed and swallowed, so one bad child does not stop the rest of the
	 * document from loading.
	 */
	private void parseSettingsNode(Job j, Node node, boolean loadReferencedData) {
		try {
			JobParts jps = j.getJobParts();
			this.parseJobParts(node, jps, loadReferencedData);
			String nodename = node.getNodeName();
			if (nodename.equals(S_OUTPUT)) {
				// Interlaced lives on the job, not on OutputSettings, so it is read here before
				// the output settings are filled.
				j.setInterlaced(getChildNodeValueBool(node, S_INTERLACED));
				OutputSettings os = j.getOutputSettings();
				parseOutputSettings(node, os);

			} else if (nodename.equals(JobXml.S_SECTIONS)) {
				// Existing sections are cleared so the document's list replaces them;
				// makeSureSectionsExist runs after the loop, even when no section elements were
				// found.
				j.getCutSections().clear();
				NodeList sectList = node.getChildNodes();
				for (int s = 0; s < sectList.getLength(); s++) {
					Node sect = sectList.item(s);
					if (sect.getNodeName().equals(JobXml.S_SECTION)) {
						int start = getChildNodeValueInt(sect, JobXml.S_START);
						int end = getChildNodeValueInt(sect, JobXml.S_END);
						boolean sectEnabled = getChildNodeValueBool(sect,
								S_ENABLED);
						boolean override = getChildNodeValueBool(sect,
								JobXml.S_OVERRIDEFILTERS);

						CutSection cs = new CutSection(j);
						cs.setStartFrame(start);
						cs.setEndFrame(end);
						cs.setEnabled(sectEnabled);
						cs.setMergeOwnJobPartsWithJob(override);
						NodeList sectchildren = sect.getChildNodes();
						// Every child of the section element goes through parseJobParts; start,
						// end, enabled and overridefilters match no part name and are ignored
						// there.
						for (int scc = 0; scc < sectchildren.getLength(); scc++) {
							Node sectchild = sectchildren.item(scc);
							parseJobParts(sectchild, cs.getJobParts(),
									loadReferencedData);
						}
						j.getCutSections().add(cs);
					}
				}
				j.getCutSections().makeSureSectionsExist();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Walks the children in document order, so when a part element appears twice the later one
	 * overwrites the values set by the earlier one.
	 */
	public void parseXml(Job j, NodeList children, boolean loadReferencedData) {
		for (int c = 0; c < children.getLength(); c++) {
			Node child = children.item(c);
			this.parseSettingsNode(j, child, loadReferencedData);
		}

	}

	/**
	 * Entry point for loading: parses the string into a DOM and hands the root element's children
	 * to the NodeList overload. Persistence on the job is switched off for the whole load and back
	 * on in the finally block, together with finalizeXmlParsing, so both run even when parsing
	 * fails and the error is only logged.
	 */
	public void parseXml(Job j, String xml, boolean loadReferencedData) {
		try {
			j.setEnablePersistance(false);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// job xml never carries a DOCTYPE; refusing it blocks external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = (new StringTools(getContext()))
					.getInputStream(xml);
			// A parse failure, such as malformed text or a rejected DOCTYPE, throws here before
			// any setting is applied; the catch logs it and the finally block still runs.
			Document dom = db.parse(is);
			NodeList children = dom.getDocumentElement().getChildNodes();
			this.parseXml(j, children, loadReferencedData);
		} catch (Exception ex) {
			log(ex);
		} finally {
			j.finalizeXmlParsing();
			j.setEnablePersistance(true);
		}

	}

}
