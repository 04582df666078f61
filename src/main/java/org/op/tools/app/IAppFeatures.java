/*
 * Feature queries for an application. The string constants are keys meant for hasFeature, and as
 * interface fields they are implicitly public, static and final.
 */
package org.op.tools.app;

import java.util.List;

public interface IAppFeatures {
	
	public static String FEATURE_ROUNDEDCORNERS = "rc";
	public static String FEATURE_LPL = "lpl";
	public static String FEATURE_DENOISE = "denoise";
	public static String FEATURE_DEFLICKER = "deflicker";
	public static String FEATURE_METADATA = "metadata";
	public static String FEATURE_WATERMARK = "watermark";
	public static String FEATURE_USERPRESETS = "userpresets";
	public static String FEATURE_FILTERSPERSECTION = "filterspersection";
	public static String UI_JFX_COLORPICKERS = "localizedjfxcolorpicker";

	public static String OCVFFMPEG = "ocvffmpeg";
	
	boolean hasFeature(String feature);
	
	List<String> getVideoCodecs();
	List<String> getPhotoCodecs();
}
