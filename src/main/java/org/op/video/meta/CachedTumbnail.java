/*
 * Pairs a cached thumbnail Mat with the source's original size and a type text; isImage matches
 * "image" ignoring case, and a null type gives false.
 */
package org.op.video.meta;

import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CachedTumbnail {

	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO= "video";

	public final Mat mat;
	public final Size origSize;
	public final String type;
	
	public CachedTumbnail(Mat m,Size origS,String type){
		this.mat = m;
		this.origSize = origS;
		this.type = type;
	}
	
	public boolean isImage(){
		return String.valueOf(this.type).equalsIgnoreCase(TYPE_IMAGE);
	}
}
