/*
 * Holds two shared string constants, the empty string and a comma, and nothing else.
 */
package server;

/**
 * Common string constants.
 */
public class Constants
{
	public static final String sEmpty = "";
	public static final String sComma = ",";
}
