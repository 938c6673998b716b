/*
 * Turns one line of a properties file into a name and an unescaped value, skipping blank lines and
 * comments.
 */
package updater;

/**
 * Splits a badge.properties line into a property name and value.
 */
class BPLineTokenizer
{

public BPLineTokenizer()
	{
	}

/**
 * Returns {name, value}, or null for a blank line or a comment (";" or "#" first). The name ends at
 * the first white space and the value is the rest, trimmed. In the value, "\ " and "\\" stand for a
 * space and a backslash; any other backslash throws. Example: "Key  a\ b\\c" gives {"Key", "a b\c"}.
 */
public String[] tokenizeLine(String sLine) throws RuntimeException
	{
	sLine = sLine.trim();
	if (sLine.length() == 0 || sLine.charAt(0) == ';' || sLine.charAt(0) == '#')
		return null;

	int iChar = 0;
	// The name runs up to the first white space; for "Key  a\ b", iChar stops at 3 and the name is
	// "Key".
	while (iChar < sLine.length() && !Character.isWhitespace(sLine.charAt(iChar)))
		iChar++;

	String[] sResults = new String[2];
	sResults[0] = sLine.substring(0, iChar);
	// A line holding only a name gives an empty value.
	String sValue = sLine.substring(iChar).trim();

	StringBuffer sb = new StringBuffer();
	for (iChar = 0; iChar < sValue.length(); iChar++)
		{
		char ch = sValue.charAt(iChar);
		if (ch == '\\')
			{
			// The increment moves past the backslash, so the following character is appended as
			// itself.
			if (++iChar == sValue.length())
				throw new RuntimeException("Invalid escape sequence at end of string");
			ch = sValue.charAt(iChar);
			if (ch != ' ' && ch != '\\')
				throw new RuntimeException("Invalid escape sequence character");
			}
		sb.append(ch);
		}
	sResults[1] = sb.toString();
	return sResults;
	}
}
