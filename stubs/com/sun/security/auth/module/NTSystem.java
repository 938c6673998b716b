/*
 * Stand-in for the JDK's Windows-only NTSystem (the current Windows user and domain), which
 * ControlPanelStream uses and which the Java 8 API of a Linux JDK (--release 8) lacks, so that it
 * compiles. At run time the JDK's own class is loaded, whose native part is missing on Linux, unless
 * this one is put in its place: the build copies it to target/ntsystem for
 * java --patch-module jdk.security.auth=target/ntsystem.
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
		// This is always empty here, whereas the JDK class gives the Windows domain of the current
		// user.
		return "";
	}
}
