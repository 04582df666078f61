/*
 * Named crop aspect ratio that can sit under a parent preset, so presets form a tree.
 * getInfoString renders the chain of names from the root down, then the ratio, then any info text.
 */
package org.op.video.tools;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class CropPreset extends ContextOwner {

	public final CropPreset parent;
	public final String name;
	public final String info;
	public final int wAspect;
	public final int hAspect;

	/**
	 * Node used for a group or separator: its ratio defaults to 1:1 and its info is null.
	 */
	CropPreset(IContext ctx, CropPreset parent, String name) {
		super(ctx);
		this.parent = parent;
		this.name = name;
		this.info = null;
		wAspect = 1;
		hAspect = 1;
	}

	CropPreset(IContext ctx, CropPreset parent, String name, int w, int h, String info) {
		super(ctx);
		this.parent = parent;
		this.name = name;
		this.info = info;
		wAspect = w;
		hAspect = h;
	}

	private void appendParentName(StringBuilder sb, CropPreset cp) {
		if (cp.parent != null) {
			appendParentName(sb, cp.parent);
		}
		sb.append(cp.name);
		sb.append(" ");
	}

	public String getInfoString() {
		StringBuilder sb = new StringBuilder();
		// Each name is followed by a space, so Square under Video under Twitter, with info X,
		// renders as "Twitter Video Square  - 1:1, X".
		appendParentName(sb, this);
		sb.append(" - ");
		sb.append(wAspect);
		sb.append(":");
		sb.append(hAspect);
		// An empty info still adds the ", " separator, with nothing after it.
		if (info != null) {
			sb.append(", ");
			sb.append(info);
		}
		return sb.toString();
	}

}
