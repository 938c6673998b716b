/*
 * Builds the SSML text by writing straight to w. start opens speak, plus voice when the party has
 * one; each write call adds one part; end closes what start opened and flushes. start must come
 * first, because it sets bFirst and the voice that end reads.
 */
package server;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;

import util.Util;

/**
 * Writes a prompt as an SSML document in the party's speech language and voice: text to speak,
 * recorded audio, silences and digits, in the order given, between start() and end().
 */
public class SSMLWriter
{
	private Writer w;
	private Party p;
	/**
	 * The voice read in start, kept so that end closes a voice element only when start opened one.
	 */
	private String sVoice;
	/**
	 * True until the first part is written, so no space comes before it.
	 */
	private boolean bFirst;

	public SSMLWriter(Writer w, Party p)
	{
		this.w = w;
		this.p = p;
	}

	public void start()
	{
		out("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"" + escape(p.getSpeechLanguageID()) + "\">");
		// Without a voice for the party the engine's default voice speaks.
		sVoice = p.getVoice();
		if (!Util.isNullOrEmpty(sVoice))
			out("<voice name=\"" + escape(sVoice) + "\">");
		bFirst = true;
	}

	public void end()
	{
		if (!Util.isNullOrEmpty(sVoice))
			out("</voice>");
		out("</speak>\n");
		try
		{
			w.flush();
		}
		catch (IOException ioe)
		{
			Debug.fail(ioe);
		}
	}

	public void writeText(String sText)
	{
		// Text is escaped, so characters such as < and & are spoken rather than read as markup.
		write(escape(sText));
	}

	/**
	 * The text, when there is any, is spoken instead if the audio can't be played.
	 */
	public void writeAudio(String sURI, String sText)
	{
		if (Util.isNullOrEmpty(sText))
			write("<audio src=\"" + escape(sURI) + "\"/>");
		else
			write("<audio src=\"" + escape(sURI) + "\">" + escape(sText) + "</audio>");
	}

	public void writeSilence(double dSecs)
	{
		// Seconds become whole milliseconds: 1.5 gives "1500ms", and 0.0004 rounds to "0ms".
		write("<break time=\"" + Math.round(dSecs * 1000) + "ms\"/>");
	}

	/**
	 * The digits are spoken one by one.
	 */
	public void writeDigits(String sDigits)
	{
		write("<say-as interpret-as=\"digits\">" + escape(sDigits) + "</say-as>");
	}

	/**
	 * Parts are separated by a space, so neighbouring texts don't run together.
	 */
	private void write(String s)
	{
		if (!bFirst)
			out(" ");
		bFirst = false;
		out(s);
	}

	private static String escape(String s)
	{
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
			// Write errors go to Debug.fail instead of being thrown.
			Debug.fail(ioe);
		}
	}
}
