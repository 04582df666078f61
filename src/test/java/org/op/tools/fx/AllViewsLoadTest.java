package org.op.tools.fx;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import np.app.fixflick.TestApp;
import np.app.fixflick.control.ToolbarFreebieAd;

import org.junit.Test;

/**
 * Every view the program ships loads through FxTools.load with the real face and gives a root and a
 * controller of the class its FXML names.
 */
public class AllViewsLoadTest {

	private static final Pattern CONTROLLER = Pattern.compile("fx:controller=\"([^\"]+)\"");

	@Test
	public void everyViewLoads() throws Exception {
		TestApp.get();
		Path res = Paths.get("src/main/resources");
		List<Path> views;
		try (Stream<Path> s = Files.walk(res)) {
			views = s.filter(p -> p.toString().endsWith(".fxml")).sorted().collect(Collectors.toList());
		}
		List<String> failed = new ArrayList<>();
		for (Path p : views) {
			String path = "/" + res.relativize(p).toString().replace('\\', '/');
			Matcher m = CONTROLLER.matcher(new String(Files.readAllBytes(p), StandardCharsets.US_ASCII));
			String cls = m.find() ? m.group(1) : null;
			String err = TestApp.onFx(() -> {
				FxRootControl fxrc = FxTools.getInstance(TestApp.app().getContext()).load(path);
				if (fxrc == null || fxrc.root == null) return "no root";
				if (cls != null && (fxrc.controller == null || !fxrc.controller.getClass().getName().equals(cls))) return "controller " + fxrc.controller;
				return null;
			});
			if (err != null) failed.add(path + ": " + err);
		}
		assertTrue("views that fail: " + failed, failed.isEmpty());
		assertTrue(views.size() > 80);
	}

	/** The main face names no freebie link, so the Lite tool bar's link is taken out of it. */
	@Test
	public void freebieLinkLeavesTheToolbarWithoutItsSetting() throws Exception {
		TestApp.get();
		TestApp.onFx(() -> {
			FxRootControl fxrc = FxTools.getInstance(TestApp.app().getContext()).load("/np/app/videoimprove/face/lqd/fxml/lite/Toolbar.fxml");
			assertNull(((ToolbarFreebieAd) fxrc.controller).fxHypFreebieLink.getParent().getParent());
			return null;
		});
	}
}
