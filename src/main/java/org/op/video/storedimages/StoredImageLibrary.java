/*
 * Keeps one image library per context, holding images in memory and backed by a reader and writer
 * that are plugged in from outside. Adding an image first saves it through the writer, which
 * returns its id, and then appends it to the list. Lookups pull in everything from the reader on
 * their first successful pass and skip ids that are already present. An image can also be loaded
 * straight from a file.
 */
package org.op.video.storedimages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.opencv.core.Mat;

public class StoredImageLibrary extends CvContextOwner {

	private static final SingletonsPerContext<StoredImageLibrary> theInstances = new SingletonsPerContext<>();

	/**
	 * Creates the library the first time a context asks for it and returns that same instance
	 * afterwards.
	 */
	public static StoredImageLibrary getInstance(IContext ctx) {
		StoredImageLibrary sil = theInstances.get(ctx);
		if (sil == null) {
			sil = new StoredImageLibrary(ctx);
			theInstances.put(ctx, sil);
		}
		return sil;
	}

	private final List<StoredImage> images = new ArrayList<>();
	private IStoredImageWriter writer = null;
	private IStoredImageReader reader = null;
	private boolean loaded = false;

	private StoredImageLibrary(IContext ctx) {
		super(ctx);
	}

	public StoredImage addNew(File f, int type) {
		try {
			String fpath = f.getAbsolutePath();
			Mat m = cvt.loadImage(fpath, -1);
			StoredImage si = new StoredImage();
			si.setImg(m);
			si.setName(getContext().getTools().fileTools.getFileName(fpath));
			si.setType(type);
			addNew(si);
			return si;
		} catch (Exception ex) {
			log(ex);
			// Any failure while loading, naming or saving is logged, and null is returned instead
			// of an exception.
			return null;
		}
	}

	public void addNew(StoredImage image) {
		// Saving first gives the image its writer-assigned id before it can be found. A writer
		// must be set before an unsaved image is added, because save calls it directly.
		save(image);
		images.add(image);
	}

	public StoredImage getImage(int id) {
		readFromDb();
		return findImage(id);
	}

	public List<StoredImage> getImages(int type) {
		readFromDb();
		
		List<StoredImage> list = new ArrayList<>();
		for (StoredImage i : images) {
			// A type of zero or less returns every image.
			if (type > 0) {
				if (i.getType() != type)
					continue;
			}
			list.add(i);
		}
		return list;
	}

	/**
	 * Loads from the reader once; images already in the list are kept and not added a second
	 * time.
	 */
	private void readFromDb() {
		try {
			// Without a reader this does nothing and loaded stays false, so a reader set later is
			// still read.
			if (!loaded && reader != null) {
				for (StoredImage s : reader.read(-1)) {
					if (findImage(s.getId()) == null)
						images.add(s);
				}
				loaded = true;
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	/**
	 * Linear scan that returns the first image with the id, or null.
	 */
	private StoredImage findImage(int id) {
		for (StoredImage i : images) {
			if (i.getId() == id)
				return i;
		}
		return null;
	}

	private void save(StoredImage image) {
		if (!image.isSaved()) {
			int id = writer.save(image);
			image.setSaved(true);
			image.setId(id);
		}
	}

	public void setReader(IStoredImageReader reader) {
		this.reader = reader;
	}

	public void setWriter(IStoredImageWriter writer) {
		this.writer = writer;
	}
	
	
}
