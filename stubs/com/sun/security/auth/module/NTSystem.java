/*
 * Stand-in for the JDK's Windows-only NTSystem (the current Windows user and domain), which
 * ControlPanelStream uses and which Linux JDKs do not ship. It reports the JVM's user and no domain.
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
