/*
 * Reads EXIF values from an image file through Sanselan. The constructor loads the file's metadata
 * once, and getExifData then queries one tag per value and gathers the results into an ExifData.
 * Each lookup runs on the JPEG form of that metadata. When the metadata is missing, is not JPEG or
 * lacks the tag, the resulting exception is caught and the getter returns its default instead.
 */
package org.op.video.meta;

import java.io.File;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class ExifReader extends ContextOwner{
	private File image;
	/**
	 * Stays null when reading fails; every getter then returns its default.
	 */
	private IImageMetadata metadata;
	
	public ExifReader(IContext ctx,File imageFile){
		super(ctx);
		readMetaData(imageFile);
	}
	
	private double getAperture(){
		double aperture = -1;
		try{
			aperture = getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_FNUMBER).getDoubleValue();
		}catch(Exception e){}
		return aperture;
	}
	
	
	public ExifData getExifData(){
		ExifData ed = new ExifData(getContext());
		ed.setHasJpegMeta(hasJpegMeta());
		ed.setAperture(getAperture());
		ed.setExposuretime(getExposureTime());
		ed.setFocal(getFocalLength());
		ed.setFocal35(getFocalLength35mm());
		ed.setHeight(getHeight());
		ed.setWidth(getWidth());
		ed.setIso(getIso());
		ed.setMaker(getMaker());
		ed.setModel(getModel());
		return ed;
	}
	
	
	private double getExposureTime(){
		double exposureTime = -1;
		try{
			TiffField tiffField =getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);
			exposureTime = tiffField.getDoubleValue();
		}catch(Exception e){}
		return exposureTime;
	}
	
	private double getFocalLength(){
		double focus = -1;
		try{
			focus =  getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH).getDoubleValue();
		}catch(Exception e){}
		return focus;
	}
	
	private double getFocalLength35mm(){
		double focus = -1;
		try{
			focus =  getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH_IN_35MM_FORMAT).getDoubleValue();
		}catch(Exception e){}
		return focus;
	}
	
	/**
	 * Width and height default to 0, not -1 as elsewhere, so an ExifData built here holds 0 for an
	 * unknown size.
	 */
	private int getHeight(){
		int height = 0;
		try{
			height = getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH).getIntValue();
		}catch(Exception e){}
		return height;
	}
	
	public File getImage() {
		return image;
	}
	
	private IImageMetadata getImageMetadata(){
		return metadata;
	}
	
	private int getIso(){
		int iso = -1;
		try{
			iso = getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_ISO).getIntValue();
		}catch(Exception e){}
		return iso;
	}
	
	/**
	 * Returns null for other metadata kinds, which makes the callers' chained lookups throw and
	 * fall back to their defaults.
	 */
	private JpegImageMetadata getJpegImageMetadata(){
        IImageMetadata imageMetadata = getImageMetadata();
        if (imageMetadata instanceof JpegImageMetadata) {
        	return (JpegImageMetadata) imageMetadata;
        }
        return null;
	}
	
	/**
	 * Maker and model default to null rather than ExifData's empty text, and values that are found
	 * are trimmed of surrounding whitespace.
	 */
	private String getMaker(){
		String maker = null;
		try{
			TiffField tiffField = getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_MAKE);
			maker = tiffField.getStringValue();
		}catch(Exception e){}
		if(maker != null){
			return maker.trim();
		}else{
			return null;
		}
	}
	
	private String getModel(){
		String model = null;
		try{
			TiffField tiffField = getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_MODEL);
			model = tiffField.getStringValue();
		}catch(Exception e){}
		if(model != null){
			return model.trim();
		}else{
			return null;
		}
	}
	
	private int getWidth(){
		int width = 0;
		try{
			TiffField tiffField = getJpegImageMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
			width = tiffField.getIntValue();
		}catch(Exception e){}
		return width;
	}
	
	public boolean hasJpegMeta() {
		return (metadata != null) && (metadata instanceof JpegImageMetadata);
	}
	
	/**
	 * A null path, or one that is not a regular file such as a directory or a missing file, throws
	 * IllegalArgumentException from the constructor; errors from Sanselan are swallowed, leaving
	 * metadata null.
	 */
	private void readMetaData(File imageFile){
	       if (imageFile == null || !imageFile.isFile()) {
	            throw new IllegalArgumentException("Can't set file for read exif data");
	        }
	        this.image = imageFile;

	        try{
		        this.metadata = Sanselan.getMetadata(getImage());
	        }catch(Exception e){
	        	
	        }



	}

	
	
}
