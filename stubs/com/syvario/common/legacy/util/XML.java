// Stand-in for com.syvario.common.legacy.util.XML of the Syvario common library (not served by
// any registry): only the members the server uses. XMLParser reads documents with the JDK's parser.
package com.syvario.common.legacy.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * A small XML document model: a Document holds an XMLDecl and a root Element, whose content is
 * a NodeSet of Elements, Text (markup written as it is) and Tags (an SRGS <tag> element).
 * The int each node takes is its line number (0 for a node made in code).
 */
public class XML
{
	/**
	 * A node of the content of an element.
	 */
	public static abstract class Node
	{
		protected int iLine;

		protected Node(int iLine)
			{this.iLine = iLine;}

		abstract void write(StringBuilder sb, String sIndent);
	}

	public static class Attribute
	{
		public String sName;
		public String sValue;

		public Attribute(String sName, String sValue)
			{this.sName = sName; this.sValue = sValue;}
	}

	/**
	 * Ordered list of attributes.
	 */
	public static class AttributeSet
	{
		private Vector<Attribute> vAttributes = new Vector<Attribute>();

		public void add(Attribute a)
			{vAttributes.addElement(a);}

		public int size()
			{return vAttributes.size();}

		public Attribute elementAt(int i)
			{return vAttributes.elementAt(i);}

		/**
		 * The value of the attribute sName, or null when there is none.
		 */
		public String get(String sName)
			{
			for (int i = 0; i < size(); i++)
				if (elementAt(i).sName.equals(sName))
					return elementAt(i).sValue;
			return null;
			}

		void write(StringBuilder sb)
			{
			for (int i = 0; i < size(); i++)
				sb.append(' ').append(elementAt(i).sName).append("=\"").append(escape(elementAt(i).sValue, true)).append('"');
			}
	}

	/**
	 * Ordered list of nodes.
	 */
	public static class NodeSet
	{
		private Vector<Node> vNodes = new Vector<Node>();

		public void add(Node n)
			{vNodes.addElement(n);}

		public void remove(int i)
			{vNodes.removeElementAt(i);}

		public int size()
			{return vNodes.size();}

		public Node elementAt(int i)
			{return vNodes.elementAt(i);}
	}

	public static class Element extends Node
	{
		public String sName;
		public AttributeSet as;
		public NodeSet ns;

		public Element(String sName, AttributeSet as, NodeSet ns, int iLine)
			{
			super(iLine);
			this.sName = sName;
			this.as = as;
			this.ns = ns;
			}

		public NodeSet getContent()
			{return ns;}

		public String getAttribute(String sName)
			{return as.get(sName);}

		/**
		 * Child elements go on lines of their own; content holding text is written on one line
		 * (sIndent null: inline).
		 */
		void write(StringBuilder sb, String sIndent)
			{
			sb.append(sIndent == null ? "" : sIndent).append('<').append(sName);
			as.write(sb);
			if (ns.size() == 0)
				sb.append("/>");
			else
				{
				boolean bInline = sIndent == null;
				for (int i = 0; i < ns.size(); i++)
					bInline |= !(ns.elementAt(i) instanceof Element);
				sb.append(bInline ? ">" : ">\n");
				for (int i = 0; i < ns.size(); i++)
					ns.elementAt(i).write(sb, bInline ? null : sIndent + "  ");
				sb.append(bInline ? "" : sIndent).append("</").append(sName).append('>');
				}
			if (sIndent != null)
				sb.append('\n');
			}
	}

	/**
	 * Text written as it is given, so it may hold markup.
	 */
	public static class Text extends Node
	{
		public String sText;

		public Text(String sText, int iLine)
			{super(iLine); this.sText = sText;}

		void write(StringBuilder sb, String sIndent)
			{sb.append(sText);}
	}

	/**
	 * An SRGS <tag> holding a script.
	 */
	public static class Tag extends Node
	{
		public String sScript;

		public Tag(String sScript, int iLine)
			{super(iLine); this.sScript = sScript;}

		void write(StringBuilder sb, String sIndent)
			{sb.append("<tag>").append(escape(sScript, false)).append("</tag>");}
	}

	/**
	 * The <?xml ...?> declaration.
	 */
	public static class XMLDecl
	{
		public AttributeSet as;
		protected int iLine;

		public XMLDecl(AttributeSet as, int iLine)
			{this.as = as; this.iLine = iLine;}
	}

	public static class Document
	{
		public XMLDecl xd;
		public Element eRoot;
		protected int iLine;

		public Document(XMLDecl xd, Element eRoot, int iLine)
			{
			this.xd = xd;
			this.eRoot = eRoot;
			this.iLine = iLine;
			}

		public Element getRoot()
			{return eRoot;}
	}

	/**
	 * Writes a document out in the encoding its declaration names (UTF-8 when none).
	 */
	public static class Writer
	{
		private Document d;

		public Writer(Document d)
			{this.d = d;}

		public void write(File f) throws IOException
			{
			StringBuilder sb = new StringBuilder();
			String sEncoding = null;
			if (d.xd != null)
				{
				sb.append("<?xml");
				d.xd.as.write(sb);
				sb.append("?>\n");
				sEncoding = d.xd.as.get("encoding");
				}
			d.eRoot.write(sb, "");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), sEncoding == null ? "UTF-8" : sEncoding);
			try
				{
				w.write(sb.toString());
				}
			finally
				{
				w.close();
				}
			}
	}

	/**
	 * s with &, < and > (and " in an attribute) as entities.
	 */
	static String escape(String s, boolean bAttribute)
		{
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return bAttribute ? s.replace("\"", "&quot;") : s;
		}
}
