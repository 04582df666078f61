/*
 * Per-context singleton holding a map from file to image. It does no loading or eviction itself;
 * callers read and write the map returned by getCache directly.
 */
package org.op.tools.fx;

import java.io.File;
import java.util.HashMap;

import javafx.scene.image.Image;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class FxLoadedImagesCache extends ContextOwner {

	private static final SingletonsPerContext<FxLoadedImagesCache> theInstances = new SingletonsPerContext<>();

	public static FxLoadedImagesCache getInstance(IContext ctx) {
		FxLoadedImagesCache instance = theInstances.get(ctx);
		if (instance == null) {
			instance = new FxLoadedImagesCache(ctx);
			theInstances.put(ctx, instance);
		}
		return instance;
	}

	/**
	 * A plain unsynchronized HashMap keyed by File equality, which compares path names, so two
	 * different spellings of the same file are separate entries.
	 */
	private final HashMap<File, Image> cachedImages = new HashMap<>();

	private FxLoadedImagesCache(IContext ctx) {
		super(ctx);
	}

	public HashMap<File, Image> getCache() {
		return cachedImages;
	}
}
