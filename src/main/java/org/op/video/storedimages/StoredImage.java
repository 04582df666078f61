/*
 * Mutable holder for an image mat with its id, type, name and saved flag. The id and type start at
 * -1 and saved starts false until StoredImageLibrary saves the image through its writer.
 */
package org.op.video.storedimages;

import org.opencv.core.Mat;

public class StoredImage {

	/**
	 * This is the only type value defined here; getImages filters by exact type only when the type
	 * passed is above zero.
	 */
	public static int TYPE_WATERMARK = 1;
	
	private int id = -1;
	private int type = -1;
	private Mat img;
	private String name;
	private boolean saved = false;

	public StoredImage() {
	}

	public int getId() {
		return id;
	}


	public Mat getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImg(Mat img) {
		this.img = img;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public void setType(int type) {
		this.type = type;
	}

}
