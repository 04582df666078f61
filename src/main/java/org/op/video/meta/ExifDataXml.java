/*
 * Converts ExifData to flat XML text and back. getXml writes one root element holding one child
 * per field. Parsing builds a DOM from the text and reads each child of the document element by
 * name into a new ExifData. It passes -1 as the fallback for numbers and false for hasdata, which
 * match ExifData's own defaults.
 */
package org.op.video.meta;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.copypaste.BaseXml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExifDataXml extends BaseXml{

	private static final String ROOT = "root";
	private static final String MAKER = "maker";
	private static final String MODEL = "model";
	private static final String ISO = "iso";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String APERTURE = "aperture";
	private static final String FOCAL = "focal";
	private static final String EXPOSURE = "exposure";
	private static final String FOCAL35 = "focal35";
	private static final String HASDATA = "hasdata";
	
	public ExifDataXml(IContext ctx) {
		super(ctx);
	}
	
	/**
	 * Every field is written, including -1 for missing numbers, so parsing the output restores
	 * them as -1.
	 */
	public String getXml(ExifData ed){
		StringBuilder xml = new StringBuilder();
		
		xml.append(open(ROOT));
		xml.append(openClose(MAKER, ed.getMaker()));
		xml.append(openClose(MODEL, ed.getModel()));
		xml.append(openClose(ISO, ed.getIso()));
		xml.append(openClose(WIDTH,ed.getWidth()));
		xml.append(openClose(HEIGHT, ed.getHeight()));
		xml.append(openClose(APERTURE, ed.getAperture()));
		xml.append(openClose(FOCAL, ed.getFocal()));
		xml.append(openClose(FOCAL35, ed.getFocal35()));
		xml.append(openClose(EXPOSURE, ed.getExposuretime()));
		xml.append(openClose(HASDATA, ed.hasJpegMeta()));
		xml.append(close(ROOT));

		return xml.toString();
	}

	/**
	 * The root's tag name is not checked; the children of whatever document element is passed are
	 * read.
	 */
	private ExifData parseXml(Node root){
		ExifData ed = new ExifData(getContext());
		
		ed.setAperture(getChildNodeValueDouble(root, APERTURE, -1));
		ed.setExposuretime(getChildNodeValueDouble(root, EXPOSURE,-1));
		ed.setFocal(getChildNodeValueDouble(root, FOCAL, -1));
		ed.setFocal35(getChildNodeValueDouble(root, FOCAL35, -1));
		ed.setWidth(getChildNodeValueInt(root, WIDTH, -1));
		ed.setHeight(getChildNodeValueInt(root, HEIGHT, -1));
		ed.setIso(getChildNodeValueInt(root, ISO, -1));
		ed.setMaker(getChildNodeValueString(root, MAKER));
		ed.setModel(getChildNodeValueString(root, MODEL));
		ed.setHasJpegMeta(getChildNodeValueBool(root, HASDATA, false));
		
		return ed;
	}
	
	/**
	 * Returns null on any failure, including malformed text or a DOCTYPE declaration, which the
	 * parser feature set below rejects.
	 */
	public ExifData parseXml(String xml){
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no DOCTYPE needed, so external entities are never resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = (new StringTools(getContext())).getInputStream(xml);
			Document dom = db.parse(is);
			Element docElement = dom.getDocumentElement();

			return parseXml(docElement);
			
		}catch(Exception ex){}
		return null;
	}
	
}
