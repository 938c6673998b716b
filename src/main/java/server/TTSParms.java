/*
 * Plain holder of four public string fields, with no behavior.
 */
package server;

public class TTSParms {
	public String sLang;
	public String sVoice;
	public String sLexiconURI;
	public String sAlphabet;
}
