/*
 * Per-context singleton that loads the list of system font families away from the caller's thread.
 * beginLoadFonts hands the work to a worker, which runs Font.getFamilies under a timeout and then
 * replaces loadedFonts. Until that finishes, getFonts returns an empty list. A list obtained
 * before loading ends is not updated, because the field is replaced rather than filled.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class FxFontTools extends ContextOwner {

	private static final SingletonsPerContext<FxFontTools> theInstances = new SingletonsPerContext<>();

	public static FxFontTools getInstance(IContext ctx) {
		FxFontTools instance = theInstances.get(ctx);
		if (instance == null) {
			instance = new FxFontTools(ctx);
			theInstances.put(ctx, instance);
		}
		return instance;
	}

	/**
	 * 5 * 1000 = 5000, passed as the timeout to executeTimeout.
	 */
	private static final int LOADFONT_TIMEOUT = 5 * 1000;

	private static final int MAX_RETRIES = 3;

	/**
	 * Volatile, so the list assigned on the worker is seen by threads that later call getFonts.
	 */
	private volatile ObservableList<String> loadedFonts = FXCollections.observableList(new ArrayList<String>());

	private FxFontTools(IContext ctx) {
		super(ctx);
	}

	public void beginLoadFonts() {

		FxTools.getInstance(getContext()).runInWorker(new Runnable() {

			@Override
			public void run() {
				beginLoadFonts(MAX_RETRIES);
			}

		});
	}

	/**
	 * retries counts the total number of attempts. Starting from 3, a failure decrements it to 2
	 * and then 1 and retries each time; the third failure brings it to 0 and stops, so there are
	 * three attempts at most.
	 */
	private void beginLoadFonts(int retries) {
		try {
			getContext().getTools().threadTools.executeTimeout(new Runnable() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					log("Loading fonts...");
					List<String> families = Font.getFamilies();
					loadedFonts = FXCollections.observableList(families);
					log("Loaded " + loadedFonts.size() + " fonts.");
				}

			}, LOADFONT_TIMEOUT);
		} catch (Exception e) {
			log(e);
			if (--retries > 0)
				beginLoadFonts(retries);
		}
	}

	public ObservableList<String> getFonts() {
		return loadedFonts;
	}
}
