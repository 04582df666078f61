package org.op.opencv;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Parses the XML documents of the camera library. A DOCTYPE is refused, so no external entity is
 * ever resolved. Parse errors are thrown, not printed.
 */
public class XmlTools
{
	/**
	 * @throws Exception when the stream holds no well-formed XML or has a DOCTYPE
	 */
	public static Document parse(InputStream is) throws Exception
	{
		return newBuilder().parse(is);
	}

	/**
	 * True when xml is a well-formed document without a DOCTYPE; false for null or "".
	 */
	public static boolean isValidXml(String xml)
	{
		if (xml == null || xml.trim().isEmpty())
		{
			return false;
		}
		try
		{
			newBuilder().parse(new InputSource(new StringReader(xml)));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new ErrorHandler()
		{
			@Override
			public void warning(SAXParseException ex)
			{
			}

			@Override
			public void error(SAXParseException ex) throws SAXParseException
			{
				throw ex;
			}

			@Override
			public void fatalError(SAXParseException ex) throws SAXParseException
			{
				throw ex;
			}
		});
		return db;
	}
}
