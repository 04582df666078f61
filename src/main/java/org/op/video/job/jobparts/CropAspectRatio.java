/*
 * Holds an aspect ratio as integer width and height plus a display name, and keeps a static list
 * of eleven preset ratios built once when the class loads, running from wide landscape through
 * square to tall portrait.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

public class CropAspectRatio {
	/**
	 * For example getName(16, 9) yields "16 : 9"; the constructor without a name builds its name
	 * this way.
	 */
	public static String getName(int w, int h) {
		return w + " : " + h;
	}

	public final static List<CropAspectRatio> DEFAULT_CHOICES;

	static {
		DEFAULT_CHOICES = new ArrayList<CropAspectRatio>();
		DEFAULT_CHOICES.clear();
		DEFAULT_CHOICES.add(new CropAspectRatio(16, 10));
		DEFAULT_CHOICES.add(new CropAspectRatio(16, 9));
		DEFAULT_CHOICES.add(new CropAspectRatio(4, 3));
		DEFAULT_CHOICES.add(new CropAspectRatio(3, 2));
		DEFAULT_CHOICES.add(new CropAspectRatio(2, 1));
		DEFAULT_CHOICES.add(new CropAspectRatio(1, 1));
		DEFAULT_CHOICES.add(new CropAspectRatio(1, 2));
		DEFAULT_CHOICES.add(new CropAspectRatio(2, 3));
		DEFAULT_CHOICES.add(new CropAspectRatio(3, 4));
		DEFAULT_CHOICES.add(new CropAspectRatio(9, 16));
		DEFAULT_CHOICES.add(new CropAspectRatio(10, 16));
	}

	public final String name;
	public final int w;
	public final int h;
			
	public CropAspectRatio(int w, int h) {
		super();
		this.w=w;
		this.h=h;
		this.name = getName(w,h);
	}

	/**
	 * The given name is kept as is, so it need not match w and h.
	 */
	public CropAspectRatio(String name, int w, int h) {
		super();
		this.name = name;
		this.w=w;
		this.h=h;
	}
}
