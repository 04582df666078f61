/*
 * Base type for every output format. It holds the display-name constants, builds a codec instance
 * from a display name, and keeps a per-instance quality limited to 1 to 100. The display name
 * identifies a codec: it drives equals, the image and video classification and the factory lookup,
 * so a subclass's getDisplayName has to match its constant. Subclasses override the capability
 * flags for looping, delay, transparency, metadata and external processing, whose defaults here
 * are false, except external processing, which defaults to true.
 */
package org.op.video.job.codec;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.ArrayTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.OutputSettings;

public abstract class OutputCodec {

	public static final String OUT_FORMAT_JPG = "JPG";
	public static final String OUT_FORMAT_PNG = "PNG";

	public static final String OUT_FORMAT_APNG = "APNG";
	public static final String OUT_FORMAT_GIF = "GIF";
	public static final String OUT_FORMAT_WEBP = "WebP";

	public static final String OUT_FORMAT_MP4_H264 = "MP4 (H.264)";
	public static final String OUT_FORMAT_MP4_H264_MAC_VIDEOTOOLBOX = "MP4 (H.264) - macOS Hardware Encoding";
	public static final String OUT_FORMAT_MP4_H264_WIN_NVENC = "MP4 (H.264) - NVIDIA GPU Encoding";

	public static final String OUT_FORMAT_OGG = "OGG";
	public static final String OUT_FORMAT_WMV = "WMV";
	public static final String OUT_FORMAT_WEBM = "WebM";
	public static final String OUT_FORMAT_WEBM_ALPHA = "WebM (+alpha)";
	public static final String OUT_FORMAT_WEBM_VP9 = "WebM (VP9)";
	public static final String OUT_FORMAT_MOV_MJPEG = "MOV (Motion JPEG)";

	public static final String OUT_FORMAT_MP4_H264_ANIMATION = "MP4 (H.264 - animation)";

	/**
	 * This name contains a localized label, so it changes with the language and has to be compared
	 * through this constant.
	 */
	public static final String OUT_FORMAT_AVI = "AVI (" + JavaApplication.getLabel("cquncomp") + ")";

	private static final int MIN_QUALITY = 1;

	private static final int MAX_QUALITY = 100;

	/**
	 * Membership lists used by isImage and isVideo; a display name absent from both lists counts
	 * as neither image nor video.
	 */
	public static final String[] OUT_CODECS_IMG = { OutputCodec.OUT_FORMAT_JPG, OutputCodec.OUT_FORMAT_PNG };
	public static final String[] OUT_CODECS_VID = { OutputCodec.OUT_FORMAT_APNG, OutputCodec.OUT_FORMAT_GIF,
			OutputCodec.OUT_FORMAT_WEBP, OutputCodec.OUT_FORMAT_MP4_H264,
			OutputCodec.OUT_FORMAT_MP4_H264_MAC_VIDEOTOOLBOX, OutputCodec.OUT_FORMAT_MP4_H264_WIN_NVENC,
			OutputCodec.OUT_FORMAT_OGG, OutputCodec.OUT_FORMAT_WMV, OutputCodec.OUT_FORMAT_WEBM,
			OutputCodec.OUT_FORMAT_WEBM_ALPHA, OutputCodec.OUT_FORMAT_WEBM_VP9, OutputCodec.OUT_FORMAT_MOV_MJPEG,
			OutputCodec.OUT_FORMAT_MP4_H264_ANIMATION, OutputCodec.OUT_FORMAT_AVI };

	/**
	 * Not final, so it can be reassigned while the program runs; each new codec takes the value
	 * current at construction.
	 */
	public static int DEFAULT_QUALITY = 75;

	/**
	 * Matches the name with equals, so a null name throws NullPointerException and an unknown name
	 * returns null. The NVENC and VideoToolbox entries fall back to a plain CodecH264Mp4 when
	 * isSupported returns false, so the caller can get a different codec than the one named.
	 */
	public static OutputCodec getCodec(String displayName) {
		if (displayName.equals(OUT_FORMAT_JPG))
			return new CodecJpg();
		if (displayName.equals(OUT_FORMAT_PNG))
			return new CodecPng();
		if (displayName.equals(OUT_FORMAT_MP4_H264))
			return new CodecH264Mp4();
		if (displayName.equals(OutputCodec.OUT_FORMAT_MP4_H264_WIN_NVENC)) {
			if (CodecH264Mp4WinNvEnc.isSupported()) {
				return new CodecH264Mp4WinNvEnc();
			} else {
				return new CodecH264Mp4();
			}
		}
		if (displayName.equals(OutputCodec.OUT_FORMAT_MP4_H264_MAC_VIDEOTOOLBOX)) {
			if (CodecH264Mp4MacVideotoolbox.isSupported()) {
				return new CodecH264Mp4MacVideotoolbox();
			} else {
				return new CodecH264Mp4();
			}
		}
		if (displayName.equals(OutputCodec.OUT_FORMAT_MP4_H264_ANIMATION))
			return new CodecH264Mp4Animation();
		if (displayName.equals(OUT_FORMAT_MOV_MJPEG))
			return new CodecMjpegMov();
		if (displayName.equals(OUT_FORMAT_AVI))
			return new CodecUncompressedAvi();
		if (displayName.equals(OUT_FORMAT_WMV))
			return new CodecWmv();
		if (displayName.equals(OUT_FORMAT_WEBM))
			return new CodecWebm();
		if (displayName.equals(OUT_FORMAT_WEBM_VP9))
			return new CodecWebmVp9();
		if (displayName.equals(OutputCodec.OUT_FORMAT_WEBP)) {
			return new CodecWebp();
		}
		if (displayName.equals(OUT_FORMAT_WEBM_ALPHA))
			return new CodecWebmAlpha();
		if (displayName.equals(OUT_FORMAT_GIF))
			return new CodecGif();
		
		if (displayName.equals(OUT_FORMAT_OGG))
			return new CodecOgg();
		
		// The frame-sequence codecs are matched by literal names that have no constant in this
		// class.
		if(displayName.equals("JPGs"))
			return new OutputCodecVideoAsFramesJpg();
		if(displayName.equals("PNGs"))
			return new OutputCodecVideoAsFramesPng();
		
		if (displayName.equals(OUT_FORMAT_APNG)) {
			return new CodecApng();
		}
		return null;
	}

	public static boolean isImage(OutputCodec c) {
		return ArrayTools.contains(OutputCodec.OUT_CODECS_IMG, c.getDisplayName());
	}

	public static boolean isVideo(OutputCodec c) {
		return ArrayTools.contains(OutputCodec.OUT_CODECS_VID, c.getDisplayName());
	}

	/**
	 * Starts from DEFAULT_QUALITY; later changes go through setQuality.
	 */
	private int quality = OutputCodec.DEFAULT_QUALITY;

	public boolean canAddDelay() {
		return false;
	}

	public abstract boolean canChooseQuality();

	public boolean canLoop() {
		return false;
	}

	/**
	 * Returns false in subclasses whose container can't take the audio stream that the fully
	 * external merge maps, as WebP does.
	 */
	public boolean canProcessExternally() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares display names only, so instances of different classes that report the
		// same name are equal.
		if (obj instanceof OutputCodec) {
			return getDisplayName().equals(((OutputCodec) obj).getDisplayName());
		}
		return false;
	}

	public abstract String getDisplayName();

	public abstract long getExpectedOutSize(OutputSettings os);

	public abstract String getFileExtension();

	public int getQuality() {
		return quality;
	}

	/**
	 * Metadata keys as named in the job XML; supportsMeta checks against this list, and subclasses
	 * narrow it, for example to metatitle alone for WebM and to none for PNG.
	 */
	protected String[] getSupportedMeta() {
		return new String[] { "metaartist", "metacopyright", "metacomment", "metatitle" };
	}

	public abstract boolean isAudioSupported();

	public boolean isHardwareEncoding() {
		return false;
	}

	/**
	 * Final, and it defers to the static OUT_CODECS_IMG list, so subclasses can't change the
	 * classification except through their display name.
	 */
	public final boolean isImage() {
		return isImage(this);
	}

	public abstract boolean isMotionFormat();

	/**
	 * Indicates that this format requires the output size to be adjusted for the
	 * encoder.
	 *
	 * @return true if the output size has to be fixed for this codec
	 */
	public abstract boolean isSizeFixRequired();

	public boolean isSupportEndlessLoop() {
		return false;
	}

	/**
	 * Indicates whether this format can keep transparency.
	 * 
	 * @return true if transparency is supported
	 */
	public boolean isSupportTransparency() {
		return false;
	}

	/**
	 * Final for the same reason as isImage, deferring to OUT_CODECS_VID.
	 */
	public final boolean isVideo() {
		return isVideo(this);
	}

	public boolean isVideoAsFrames() {
		return false;
	}

	/**
	 * Passes the value through MathTools.clamp with MIN_QUALITY and MAX_QUALITY as bounds.
	 */
	public void setQuality(int quality) {
		this.quality = MathTools.clamp(quality, MIN_QUALITY, MAX_QUALITY);
	}

	/**
	 * Checks the given key against this codec's getSupportedMeta list.
	 */
	public boolean supportsMeta(String metaNameFromJobXml) {
		return ArrayTools.contains(getSupportedMeta(), metaNameFromJobXml);
	}

}
