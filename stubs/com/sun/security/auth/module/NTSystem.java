/*
 * Stand-in for the JDK's Windows-only NTSystem (the current Windows user and domain), which
 * ControlPanelStream uses and which the Java 8 API of a Linux JDK (--release 8) lacks, so that it
 * compiles. At run time on Java 9 and later the JDK's own class is loaded instead; on Linux its
 * native part is missing, so ControlPanelStream.startSession fails there.
 */
package com.sun.security.auth.module;

public class NTSystem
{
	public String getName()
	{
		return System.getProperty("user.name");
	}

	public String getDomain()
	{
		return "";
	}
}
