/*
 * Holds camera metadata for one image and formats a short summary from it; -1 in a number field
 * marks a missing value. Values arrive from ExifReader or from XML through ExifDataXml, which also
 * serializes them back.
 */
package org.op.video.meta;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;

public class ExifData extends ContextOwner{

	public static ExifData fromXml(IContext ctx,String xml){
		return new ExifDataXml(ctx).parseXml(xml);
	}

	double aperture = -1;
	double focal = -1;
	double exposuretime = -1;
	double focal35 = -1;
	int iso = -1;
	int width = -1;
	int height = -1;
	String model = "";
	String maker = "";
	
	boolean hasJpegMeta = false;
	
	public ExifData(IContext ctx) {
		super(ctx);
	}
	
	public double getAperture() {
		return aperture;
	}
	
	public double getExposuretime() {
		return exposuretime;
	}
	/**
	 * Times under one second become a fraction: 0.004 gives frac 250, so the text is "1/" followed
	 * by 250 passed to StringTools with 0; an exposure of 0 makes frac infinite.
	 */
	public String getExposureTimeString(double exp) {
		if(exp < 1){
			double frac = (1 / exp);
			return "1/" + (new StringTools(getContext())).toString(frac, 0);
		}else{
			return (new StringTools(getContext())).toString(exp, 2);
			
		}
	}
	
	public double getFocal() {
		return focal;
	}
	
	public double getFocal35() {
		return focal35;
	}
	public int getHeight(){
		return height;
	}
	public int getIso(){
		return iso;
	}
	public String getMaker() {
		return maker;
	}
	
	/**
	 * Joins aperture, ISO, exposure and 35 mm focal length, skipping negative values; width,
	 * height, maker and model are left out.
	 */
	public String getMetaString(){
		String s = "";

		double aperture = getAperture();
		int iso = getIso();
		double exposureTime = getExposuretime();
		double focal35 = getFocal35();
		String sep = ", ";
		
		if(aperture >= 0){
			s += "f" + (new StringTools(getContext())).toString(aperture,1) + sep;
		}
		if(iso >= 0){
			s += "ISO" + iso + sep;
		}
		if(exposureTime >= 0){
			s += getExposureTimeString(exposureTime) + "s" + sep;
		}
		if(focal35 >= 0){
			s += (new StringTools(getContext())).toString(focal35,0) + "mm";
		}
		
		if(s.startsWith(sep)){
			s = s.substring(2);
		}
		// When focal35 is missing, the last part leaves a trailing separator: with only ISO 100
		// present, s is "ISO100, " and becomes "ISO100".
		if(s.endsWith(sep)){
			s = s.substring(0, s.length() - 2);
		}
		
		
		return s;
		
	}
	
	public String getModel() {
		return model;
	}
	public int getWidth(){
		return width;
	}
	
	public String getXml(IContext ctx){
		return (new ExifDataXml(ctx)).getXml(this);
	}
	
	public boolean hasJpegMeta() {
		return hasJpegMeta;
	}
	
	public void setAperture(double aperture){
		this.aperture = aperture;
	}
	public void setExposuretime(double exposuretime) {
		this.exposuretime = exposuretime;
	}
	public void setFocal(double focal){
		this.focal = focal;
	}
	public void setFocal35(double focal35) {
		this.focal35 = focal35;
	}
	public void setHasJpegMeta(boolean has) {
		this.hasJpegMeta = has;
	}
	public void setHeight(int height){
		this.height = height;
	}
	public void setIso(int iso) {
		this.iso = iso;
	}
	public void setMaker(String maker) {
		this.maker = maker;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setWidth(int width){
		this.width = width;
	}

}
