/*
 * Lets an object supply its own log text, which LoggingUtils uses instead of toString.
 */
package com.syvario.logging;

public interface LogItem {
	String prettyPrint();
	
}
