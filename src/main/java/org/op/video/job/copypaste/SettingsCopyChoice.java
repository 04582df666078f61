/*
 * Holds one flag per setting group, selecting what copy and paste transfer; every flag starts
 * false. SettingsCopyChoiceXml reads and writes these fields by name through reflection. Renaming
 * a field therefore changes its XML tag, and a field whose type is not boolean would fail to
 * serialize.
 */
package org.op.video.job.copypaste;

public class SettingsCopyChoice {

	public boolean fisheye = false;
	public boolean sharp = false;
	public boolean shake = false;
	public boolean noise = false;
	public boolean colorLevels = false;
	public boolean colorExp = false;
	public boolean colorSat = false;
	public boolean colorShadHlCol = false;
	public boolean colorWb = false;
	public boolean rotCrop = false;
	public boolean speed = false;
	public boolean flicker = false;
	public boolean effect = false;

	public boolean outSize = false;
	public boolean outFormat = false;
	public boolean outQuality = false;
	public boolean outAudio = false;
	public boolean outInterlace = false;
	public boolean metaArtist = false;
	public boolean metaCopyright = false;
	public boolean metaComment = false;
	public boolean metaTitle = false;

	public boolean colorVignette = false;
	public boolean overlays = false;
	public boolean outVolume = false;
	public boolean outMusic = false;
	public boolean roundedCorners = false;
	public boolean tiltShift = false;

	/**
	 * Sets every one of the 28 flags, so a newly added field must be listed here as well.
	 */
	public void setAll(boolean value) {
		fisheye = value;
		sharp = value;
		shake = value;
		noise = value;
		colorLevels = value;
		colorSat = value;
		colorWb = value;
		rotCrop = value;
		speed = value;
		flicker = value;
		outSize = value;
		outFormat = value;
		outQuality = value;
		outAudio = value;
		outInterlace = value;
		colorExp = value;
		effect = value;
		metaArtist = value;
		metaComment = value;
		metaCopyright = value;
		metaTitle = value;
		colorShadHlCol = value;
		colorVignette = value;
		overlays = value;
		outVolume = value;
		outMusic = value;
		roundedCorners = value;
		tiltShift = value;
	}
}
