/*
 * Provides helpers that subclasses use to write and read XML. Writers build tag text by string
 * concatenation. Readers find a named direct child of a DOM node and parse the value of that
 * child's first child node, returning a default whenever any step fails. Values written through
 * open(tag, attrib, value) and openClose(tag, Object) are escaped with toXmlSafeString. Only
 * getChildNodeValueString reverses that with fromXmlSafeString; the other readers parse the raw
 * text after trimming it.
 */
package org.op.video.job.copypaste;

import java.awt.Color;
import java.awt.Font;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public abstract class BaseXml extends ContextOwner {

	public BaseXml(IContext ctx) {
		super(ctx);
	}

	protected String close(String tag) {
		return "</" + tag + ">\n";
	}

	/**
	 * Matches names case-insensitively and returns the first match among direct children only.
	 * Returns null when none matches, which the typed readers below turn into their default
	 * through the caught exception.
	 */
	protected Node getChildNode(Node node, String name) {
		NodeList children = node.getChildNodes();

		for (int c = 0; c < children.getLength(); c++) {
			if (children.item(c).getNodeName().equalsIgnoreCase(name)) {
				return children.item(c);
			}
		}

		return null;
	}

	protected boolean getChildNodeValueBool(Node node, String name) {
		return getChildNodeValueBool(node, name, false);
	}

	/**
	 * A missing child, a child with no content or a null node value all throw inside the try and
	 * yield defaultVal. parseBoolean itself never throws: any text other than "true" (ignoring
	 * case) gives false, not the default. For example "yes" returns false even when defaultVal is
	 * true.
	 */
	protected boolean getChildNodeValueBool(Node node, String name, boolean defaultVal) {
		Node n = getChildNode(node, name);

		try {
			return Boolean.parseBoolean(n.getChildNodes().item(0).getNodeValue().trim());
		}
		catch (Exception ex) {
			return defaultVal;
		}
	}

	/**
	 * Color.decode accepts decimal, octal or hex numbers with a 0x or # prefix. Unparsable text
	 * throws NumberFormatException, so defaultVal is returned.
	 */
	protected Color getChildNodeValueColor(Node node, String name, Color defaultVal) {
		Node n = getChildNode(node, name);

		try {
			return Color.decode(n.getChildNodes().item(0).getNodeValue().trim());
		}
		catch (Exception ex) {
		}
		return defaultVal;
	}

	protected double getChildNodeValueDouble(Node node, String name) {
		return getChildNodeValueDouble(node, name, 0.0);
	}

	protected double getChildNodeValueDouble(Node node, String name, double defaultVal) {
		Node n = getChildNode(node, name);

		try {
			return Double.parseDouble(n.getChildNodes().item(0).getNodeValue().trim());
		}
		catch (Exception ex) {}

		return defaultVal;
	}

	/**
	 * Takes no default parameter; on any failure Font.decode(null) returns the Dialog font, plain,
	 * size 12.
	 */
	protected Font getChildNodeValueFont(Node node, String name) {
		Node n = getChildNode(node, name);

		try {
			String val = n.getChildNodes().item(0).getNodeValue().trim();
			return Font.decode(val);
		}
		catch (Exception ex) {
		}
		return Font.decode(null);
	}

	protected int getChildNodeValueInt(Node node, String name) {
		return getChildNodeValueInt(node, name, 0);
	}

	/**
	 * For example " 42 " is trimmed and gives 42, while "4.2" throws and returns defaultValue.
	 */
	protected int getChildNodeValueInt(Node node, String name, int defaultValue) {
		Node n = getChildNode(node, name);

		try {
			return Integer.parseInt(n.getChildNodes().item(0).getNodeValue().trim());
		}
		catch (Exception ex) {}

		return defaultValue;
	}

	/**
	 * Unlike the other readers, the text is not trimmed, so surrounding whitespace is kept. The
	 * text is unescaped, and "" is returned on any failure.
	 */
	protected String getChildNodeValueString(Node node, String name) {
		Node n = getChildNode(node, name);

		try {
			String str = n.getChildNodes().item(0).getNodeValue();
			str = new StringTools(getContext()).fromXmlSafeString(str);
			return str;
		}
		catch (Exception ex) {}

		return "";
	}

	/**
	 * Reads the given node's own first child rather than a named child. Returns false when the
	 * node has no content.
	 */
	protected boolean getNodeValueBool(Node node) {
		try {
			return Boolean.parseBoolean(node.getChildNodes().item(0).getNodeValue().trim());
		}
		catch (Exception ex) {}

		return false;
	}

	protected String open(String tag) {
		return "<" + tag + ">\n";
	}

	/**
	 * Only the attribute value is escaped; the tag and attribute name are inserted as they are.
	 */
	protected String open(String tag, String attrib, Object attribValue) {
		String str = String.valueOf(attribValue);
		str = new StringTools(getContext()).toXmlSafeString(str);
		return "<" + tag + " " + attrib + "=\"" + str + "\">\n";
	}

	protected String openClose(String tag, Color col) {
		return "<" + tag + ">" + new StringTools(getContext()).getColorHexCode(col) + close(tag);
	}

	/**
	 * The style is chosen by exact comparison, and BOLD plus ITALIC equals the combined
	 * bold-italic style because the two bits do not overlap. This yields text such as
	 * "Arial-BOLD-12", the name-style-size form that Font.decode reads back in
	 * getChildNodeValueFont.
	 */
	protected String openClose(String tag, Font font) {
		String style = "PLAIN";
		if (font.getStyle() == Font.BOLD) {
			style = "BOLD";
		}
		else if (font.getStyle() == Font.ITALIC) {
			style = "ITALIC";
		}
		else if (font.getStyle() == Font.ITALIC + Font.BOLD) {
			style = "BOLDITALIC";
		}
		return "<" + tag + ">" + font.getName() + "-" + style + "-" + font.getSize() + close(tag);
	}

	/**
	 * String.valueOf turns null into "null" and a boolean into "true" or "false", which
	 * getNodeValueBool parses back.
	 */
	protected String openClose(String tag, Object value) {
		String str = String.valueOf(value);
		str = new StringTools(getContext()).toXmlSafeString(str);
		return "<" + tag + ">" + str + close(tag);
	}
}
