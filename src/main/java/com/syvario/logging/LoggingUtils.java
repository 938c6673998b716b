/*
 * Builds one space-separated log line from varargs, turning each argument into text with
 * prettyPrint for LogItems or toString otherwise. Null arguments and null or empty texts are
 * dropped, so no doubled or trailing spaces appear.
 */
package com.syvario.logging;

public class LoggingUtils {

	public static final String makeLogLineFirstElementFormat( Object... args) {
		StringBuffer sb = new StringBuffer();

		if( args!= null && args.length>0 ) {
			int start = 0;

			// only a leading LogItem is printed with prettyPrint()
			if( args[start] instanceof LogItem ) {
				// start++ makes the loop below skip the item already printed; later LogItems go
				// through toString.
				appendToLine(sb, printLogItem( (LogItem)args[start++])) ;
			}

			for( int i=start; i<args.length; ++i ) {
				if( args[i] != null ) {
					appendToLine(sb, printObject( args[i] ) );
				}
			}
		}

		return sb.toString();

	}

	public static final String makeLogLine( Object... args) {
		StringBuffer sb = new StringBuffer();

		if( args!= null ) {

			for( Object o : args ) {
				if( o != null ) {
					if( o instanceof LogItem ) {
						appendToLine(sb, printLogItem( (LogItem)o) ) ;
					} else {
						appendToLine(sb, printObject( o ) );
					}
				}
			}
		}

		return sb.toString();

	}

	public final static String printObject( Object o ) {
		if( o==null ) {
			return "";
		}
		String printStr = o.toString();
		if( printStr == null ) {
			printStr = "";
		}
		return printStr;
	}

	public final static String printLogItem( LogItem li ) {
		if( li==null ) {
			return "";
		}
		String printStr = li.prettyPrint() ;
		if( printStr == null ) {
			printStr = "";
		}
		return printStr;
	}

	public final static void appendToLine( StringBuffer sb, String s ) {
		if( s!= null && s.length()>0 ) {
			// The separator goes only between non-empty pieces, so "a", "", "b" gives "a b".
			if( sb.length() > 0 ) {
				sb.append(" ");
			}
			sb.append(s);
		}
	}
}
