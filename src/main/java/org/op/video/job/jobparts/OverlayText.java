/*
 * Overlays text with a fill color, a stroke color, a font and a stroke switch, on top of the base
 * placement. The text and stroke switch are properties created with jobChange. The colors and font
 * are plain fields, and their setters call job.changed(true) when a job is present. copyFrom
 * copies all of these and the base settings from another text overlay.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.awt.Font;

import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyString;
import org.op.video.job.Job;

public class OverlayText extends OverlayBase {
	public static final Color DEFAULT_COLOR_TEXT = Color.black;
	public static final Color DEFAULT_COLOR_STROKE = Color.white;
	public static final int DEFAULT_FONT_SIZE = 48;

	private NpPropertyString text = new NpPropertyString(jobChange, "");

	private Color colorText = DEFAULT_COLOR_TEXT;
	private Color colorStroke = DEFAULT_COLOR_STROKE;
	private Font font = new Font("SansSerif", Font.PLAIN, DEFAULT_FONT_SIZE);

	private NpPropertyBoolean stroke = new NpPropertyBoolean(jobChange,false);

	public OverlayText(Job j) {
		super(j);
		setText("");
	}

	public OverlayText(Job j, String text) {
		super(j);
		setText(text);
	}

	@Override
	public void copyFrom(OverlayBase oob) {
		// A source that is not an OverlayText is ignored entirely, base settings included.
		if ((oob==null) || !(oob instanceof OverlayText)) {
			return;
		}
		super.copyFrom(oob);
		OverlayText ft = (OverlayText) oob;
		// New Color and Font objects are made from the source's values, so this overlay does not
		// hold the source's instances.
		this.colorText = new Color(ft.getColorText().getRGB());
		this.colorStroke = new Color(ft.getColorStroke().getRGB());
		setText(ft.getText());
		this.font = ft.getFont().deriveFont((float) ft.getFont().getSize());
		this.stroke.set(ft.stroke.get());
	}

	public Color getColorStroke() {
		return colorStroke;
	}

	public Color getColorText() {
		return colorText;
	}

	@Override
	public String getDisplayName() {
		// Newlines become spaces so a multi-line text shows on one line, e.g. "a\nb" gives "a b".
		return getText().replace("\n"," ");
	}

	public Font getFont() {
		return font;
	}

	public String getText() {
		return text.get();
	}

	public boolean isStroke() {
		return stroke.get();
	}

	public void setColorStroke(Color colorStroke) {
		this.colorStroke = colorStroke;
		// Without a job the field is still updated, but nothing is notified.
		if (job != null) {
			job.changed(true);
		}
	}

	public void setColorText(Color color) {
		colorText = color;
		if (job != null) {
			job.changed(true);
		}
	}

	public void setFont(Font font) {
		this.font = font;
		if (job != null) {
			job.changed(true);
		}
	}

	public void setStroke(boolean s) {
		stroke.set(s);
	}

	public void setText(String str) {
		this.text.set(str);
	}

}
