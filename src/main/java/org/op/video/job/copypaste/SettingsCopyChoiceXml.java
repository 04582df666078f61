/*
 * Turns a SettingsCopyChoice into a "choice" element with one child element per field, and back
 * again. Both directions walk the declared fields through reflection, so each tag name equals a
 * field name.
 */
package org.op.video.job.copypaste;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsCopyChoiceXml extends BaseXml {

	public static final String S_CHOICE = "choice";

	public SettingsCopyChoiceXml(IContext ctx) {
		super(ctx);
	}

	public String getXml(SettingsCopyChoice scc) {
		try {
			StringBuilder xml = new StringBuilder();
			xml.append(open(S_CHOICE));

			// The fields are public, so getBoolean works without setAccessible. A field that
			// cannot be read as a boolean throws, is logged and is skipped, while the other fields
			// are still written.
			for (Field f : SettingsCopyChoice.class.getDeclaredFields()) {
				try {
					boolean val = f.getBoolean(scc);
					String name = f.getName();
					xml.append(openClose(name, val));
				}
				catch (Exception ex) {
					log(ex);
				}
			}

			xml.append(close(S_CHOICE));

			return xml.toString();
		}
		catch (Exception ex) {
			log(ex);
		}
		return "";
	}

	/**
	 * Each field is matched against the children by exact, case-sensitive name. Fields without a
	 * tag keep false, and when a tag repeats, the last one wins. Whitespace text nodes never match
	 * a field name.
	 */
	public SettingsCopyChoice parse(NodeList children) {
		SettingsCopyChoice scc = new SettingsCopyChoice();

		for (Field f : SettingsCopyChoice.class.getDeclaredFields()) {
			try {
				String name = f.getName();

				for (int c = 0; c < children.getLength(); c++) {
					Node child = children.item(c);

					if (child.getNodeName().equals(name)) {
						boolean childNodeValueBool = getNodeValueBool(child);
						f.setBoolean(scc, childNodeValueBool);
					}
				}
			}
			catch (Exception ex) {
				log(ex);
			}
		}

		return scc;
	}

	public SettingsCopyChoice parseXml(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no DTDs or external entities in the choice xml
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = new StringTools(getContext()).getInputStream(xml);
			Document dom = db.parse(is);

			// The root element's name is never checked; only its direct children are read. Any
			// parse failure is logged and falls through to an all-false choice.
			NodeList children = dom.getDocumentElement().getChildNodes();

			return parse(children);
		}
		catch (Exception ex) {
			log(ex);
		}

		return new SettingsCopyChoice();
	}
}
