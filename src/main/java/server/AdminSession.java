/*
 * Holds only string constants, with no state or methods; changing a value changes the login name
 * it stands for.
 */
package server;

/**
 * Client names with which admin sessions log in (the sLogin of a session).
 */
public class AdminSession
{
	public static final String sVAILogin = "VAI";
	public static final String sConsoleLogin = "Console";
	public static final String sSplitBrainLogin = "SplitBrain";
	public static final String sReportServerLogin = "Report Server";
}
