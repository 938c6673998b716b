// Stand-in for com.syvario.common.legacy.util.XMLParser of the Syvario common library (not served
// by any registry): only the members the server uses. It hands on to the JDK's XML parser.
package com.syvario.common.legacy.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into an XML.Document. Text is kept trimmed (and escaped, since XML.Text is
 * written as it is); blank text, comments and processing instructions are left out.
 */
public class XMLParser
{
	public XML.Document parse(File f) throws IOException
		{
		org.w3c.dom.Document dd;
		try
			{
			dd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
			}
		catch (ParserConfigurationException e)
			{
			throw new IOException(e);
			}
		catch (SAXException e)
			{
			throw new IOException(f + ": " + e.getMessage(), e);
			}
		XML.AttributeSet asDecl = new XML.AttributeSet();
		asDecl.add(new XML.Attribute("version", dd.getXmlVersion()));
		if (dd.getXmlEncoding() != null)
			asDecl.add(new XML.Attribute("encoding", dd.getXmlEncoding()));
		return new XML.Document(new XML.XMLDecl(asDecl, 0), toElement(dd.getDocumentElement()), 0);
		}

	private XML.Element toElement(org.w3c.dom.Element e)
		{
		XML.AttributeSet as = new XML.AttributeSet();
		NamedNodeMap nnm = e.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++)
			as.add(new XML.Attribute(nnm.item(i).getNodeName(), nnm.item(i).getNodeValue()));
		XML.NodeSet ns = new XML.NodeSet();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			{
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				ns.add(toElement((org.w3c.dom.Element) n));
			else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				&& n.getNodeValue().trim().length() > 0)
				ns.add(new XML.Text(XML.escape(n.getNodeValue().trim(), false), 0));
			}
		return new XML.Element(e.getNodeName(), as, ns, 0);
		}
}
