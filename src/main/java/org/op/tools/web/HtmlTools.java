package org.op.tools.web;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class contains some basic functions to handle HTML data.
 */
public class HtmlTools {

	public static String fixHtml(final String html) {
		String ret = html;
		ret = ret.replace("\\\"\"", "\"");
		ret = ret.replace("'", "'");
		ret = ret.replace("&amp;", "&");
		ret = ret.replace("&amp;", "&");
		ret = StringEscapeUtils.unescapeHtml3(ret);
		ret = StringEscapeUtils.unescapeHtml4(ret);
		return ret;
	}

	private static Element getElementByClass(final String pageHtml, final String tagType, final String className) {
		if ((pageHtml == null) || (tagType == null) || (className == null)) {
			return null;
		}
		final Document doc = Jsoup.parse(pageHtml);
		Element el = doc.select(tagType + "." + className).first();
		if (el == null) {
			el = null;
		}
		return el;
	}

	private static Element getElementById(final String pageHtml, final String tagType, final String tagId) {
		if ((pageHtml == null) || (tagType == null) || (tagId == null)) {
			return null;
		}
		final Document doc = Jsoup.parse(pageHtml);
		Element el = doc.select(tagType + "#" + tagId).first();
		if (el == null) {
			el = null;
		}
		return el;
	}

	/**
	 * This function returns the inner html from a given html code tag
	 * 
	 * @param pageHtml
	 *            The html code to be searched
	 * @param tagType
	 *            The type of tag to search for (e.g. "td", "div", etc.)
	 * @param tagClass
	 *            The class of the tag as found in the class field
	 * @return The inner html of the first matching tag, or an empty string
	 */
	public static String getTagInnerHtmlByClass(final String pageHtml, final String tagType, final String tagClass) {
		if ((pageHtml == null) || (tagType == null) || (tagClass == null)) {
			return "";
		}
		final Element el = getElementByClass(pageHtml, tagType, tagClass);
		if (el != null) {
			return el.html();
		}
		return "";
	}

	/**
	 * This function returns the inner html from a given html code tag
	 * 
	 * @param pageHtml
	 *            The html code to be searched
	 * @param tagType
	 *            The type of tag to search for (e.g. "td", "div", etc.)
	 * @param tagId
	 *            The ID of the tag as found in the ID field
	 * @return The inner html of the first matching tag, or an empty string
	 */
	public static String getTagInnerHtmlById(final String pageHtml, final String tagType, final String tagId) {
		if ((pageHtml == null) || (tagType == null) || (tagId == null)) {
			return "";
		}
		final Element el = getElementById(pageHtml, tagType, tagId);
		if (el != null) {
			return el.html();
		}
		return "";
	}

	public static String getTagText(final String pageHtml, final String tagType, final String tagId) {
		if ((pageHtml == null) || (tagType == null) || (tagId == null)) {
			return "";
		}
		final Element el = getElementById(pageHtml, tagType, tagId);
		if (el != null) {
			return el.text();
		}
		return "";
	}

	public static String getValueOfAttribute(final String pageHtml, final String tagType, final String tagId, final String attribName) {
		if ((pageHtml == null) || (tagType == null) || (tagId == null) || (attribName == null)) {
			return "";
		}
		final Element el = getElementById(pageHtml, tagType, tagId);
		if (el != null) {
			return el.attr(attribName);
		}
		return "";
	}

	public static String getValueOfSelection(final String pageHtml, final String selectionId) {
		if ((pageHtml == null) || (selectionId == null)) {
			return "";
		}
		final Document doc = Jsoup.parse(pageHtml);
		final Elements options = doc.select("select#" + selectionId + " > option");
		if (options != null) {
			for (final Element option : options) {
				if (option.hasAttr("selected")) {
					return option.attr("value");
				}
			}
		}
		return "";
	}

	/**
	 * This function removes any HTML tags from a given String.
	 * 
	 * @param html
	 *            The text to remove the tags from
	 * @return Text without HTML tags.
	 */
	public static String removeHtmlTags(final String html) {
		return html.replaceAll("\\<.*?>", "");
	}

}
