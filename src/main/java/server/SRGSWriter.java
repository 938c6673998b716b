/*
 * Builds the grammar text by writing straight to w, while a stack of open elements tracks nesting.
 * Every child, whether element, tag or words, goes through startChild. That method adds the
 * newline and tabs or the space its parent's layout needs, and counts the child. end uses that
 * count to decide where the closing tag goes. Calls must nest properly; the named end methods
 * assert that the innermost open element is the one being closed.
 */
package server;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Stack;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes an SRGS grammar in its XML form, with semantics/1.0 (SISR) tags. Elements opened with a
 * start method are closed by end() or by the end method of the same element. A vertical element
 * puts each child on its own indented line; a horizontal one keeps its children on one line,
 * separated by spaces. Closing the grammar element flushes the writer.
 */
public class SRGSWriter
{
	private Writer w;
	/**
	 * The open elements, innermost on top; the stack's size is the indent depth.
	 */
	private Stack<Element> stOpen = new Stack<Element>();

	public SRGSWriter(Writer w)
	{
		this.w = w;
	}

	/**
	 * Starts a grammar with no root rule.
	 */
	public void start(String sLanguageID)
	{
		start(null, sLanguageID);
	}

	public void start(String sRoot, String sLanguageID)
	{
		out("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The grammar element is vertical, so each rule starts on its own line, one tab in.
		startElement("grammar", true, "xmlns=\"http://www.w3.org/2001/06/grammar\" xml:lang=\"" + escape(sLanguageID)
			+ "\" version=\"1.0\"" + (sRoot == null ? "" : " root=\"" + escape(sRoot) + "\"") + " tag-format=\"semantics/1.0\"", false);
	}

	/**
	 * Closes the innermost open element.
	 */
	public void end()
	{
		Element e = stOpen.pop();
		if (e.bVertical && e.cChildren > 0)
			out("\n" + indent(stOpen.size()));
		out("</" + e.sName + ">");
		if (stOpen.isEmpty())
		{
			out("\n");
			try
			{
				w.flush();
			}
			catch (IOException ioe)
			{
				Debug.fail(ioe);
			}
		}
	}

	public void newline()
	{
		out("\n");
	}

	/**
	 * Opens an element. sAttributes is written as it is (e.g. "weight=\"0.5\""), and an empty
	 * element is closed at once.
	 */
	public void startElement(String sName, boolean bVertical, String sAttributes, boolean bEmpty)
	{
		// The new element counts as a child of the one it sits in, so its placement follows that
		// parent's layout.
		startChild();
		out("<" + sName + (sAttributes.equals("") ? "" : " " + sAttributes) + (bEmpty ? "/>" : ">"));
		if (!bEmpty)
			stOpen.push(new Element(sName, bVertical));
	}

	public void startRule(String sID, boolean bPublic)
	{
		startElement("rule", true, "id=\"" + escape(sID) + "\"" + (bPublic ? " scope=\"public\"" : ""), false);
	}

	public void endRule()
	{
		end("rule");
	}

	public void startOneOf(boolean bVertical)
	{
		startElement("one-of", bVertical, "", false);
	}

	public void endOneOf()
	{
		end("one-of");
	}

	public void startItem(boolean bVertical)
	{
		startElement("item", bVertical, "", false);
	}

	public void startItem(boolean bVertical, double dWeight)
	{
		// BigDecimal keeps the weight out of exponent notation: 0.0001 is written as "0.00010"
		// rather than "1.0E-4".
		startElement("item", bVertical, "weight=\"" + BigDecimal.valueOf(dWeight).toPlainString() + "\"", false);
	}

	public void endItem()
	{
		end("item");
	}

	/**
	 * An item of the given words followed by the given tag.
	 */
	public void writeItem(String sText, String sTag)
	{
		// Traced with the grammar and a rule open, writeItem("yes", "y") gives a newline and two
		// tabs, then <item>yes <tag>y</tag></item>; the space comes from the tag being the item's
		// second child.
		startItem(false);
		writeString(sText);
		writeTag(sTag);
		endItem();
	}

	public void writeRuleRef(String sURI)
	{
		startElement("ruleref", false, "uri=\"" + escape(sURI) + "\"", true);
	}

	public void writeRuleRefItem(String sURI)
	{
		startItem(false);
		writeRuleRef(sURI);
		endItem();
	}

	/**
	 * A weighted item referring to a rule; an empty tag writes no tag element.
	 */
	public void writeRuleRefItem(String sURI, double dWeight, String sTag)
	{
		startItem(false, dWeight);
		writeRuleRef(sURI);
		if (!sTag.equals(""))
			writeTag(sTag);
		endItem();
	}

	/**
	 * The special rule that can never be spoken.
	 */
	public void writeVoid()
	{
		startElement("ruleref", false, "special=\"VOID\"", true);
	}

	public void writeLexicon(String sURI)
	{
		startElement("lexicon", false, "uri=\"" + escape(sURI) + "\"", true);
	}

	public void writeTag(String sTag)
	{
		startChild();
		// The tag is written whole rather than through startElement, so it is never pushed and
		// needs no end.
		out("<tag>" + escape(sTag) + "</tag>");
	}

	/**
	 * Words to be spoken. An empty string writes nothing.
	 */
	public void writeString(String s)
	{
		// Returning before startChild keeps an empty string from counting as a child or adding a
		// stray space.
		if (s.equals(""))
			return;
		startChild();
		out(escape(s));
	}

	private void end(String sName)
	{
		Debug.assertx(stOpen.peek().sName.equals(sName), "SRGSWriter: closing " + sName + " but " + stOpen.peek().sName + " is open");
		end();
	}

	/**
	 * Places the next child of the innermost open element.
	 */
	private void startChild()
	{
		// The grammar element itself has no parent, so it gets no indent and is counted nowhere.
		if (stOpen.isEmpty())
			return;
		Element e = stOpen.peek();
		if (e.bVertical)
			out("\n" + indent(stOpen.size()));
		else if (e.cChildren > 0)
			out(" ");
		// Counted in both layouts: end needs the count for vertical elements, and horizontal ones
		// use it to put a space before every child but the first.
		e.cChildren++;
	}

	private static String indent(int cLevels)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cLevels; i++)
			sb.append('\t');
		return sb.toString();
	}

	private static String escape(String s)
	{
		// Escapes XML markup characters such as & and <; used for attribute values, tag contents
		// and words.
		return StringEscapeUtils.escapeXml(s);
	}

	private void out(String s)
	{
		try
		{
			w.write(s);
		}
		catch (IOException ioe)
		{
			// Write errors are reported through Debug.fail and not thrown, so callers need no
			// IOException handling.
			Debug.fail(ioe);
		}
	}

	private static class Element
	{
		public String sName;
		public boolean bVertical;
		public int cChildren;

		public Element(String sName, boolean bVertical)
		{
			this.sName = sName;
			this.bVertical = bVertical;
		}
	}
}
