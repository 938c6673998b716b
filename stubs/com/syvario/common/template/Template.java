// Stand-in for com.syvario.common.template.Template of the Syvario common library (not served by
// any registry): only the members the server uses.
package com.syvario.common.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template of literal text and {Name} placeholders, e.g. "{Room}-{Bed}". parse() matches a
 * whole string against it and gives each placeholder the (non-empty) text it stands for: "101-A"
 * gives Room=101, Bed=A.
 */
public class Template
{
	private Pattern p;
	private List<String> ssNames = new ArrayList<String>();

	private Template(String sTemplate)
		{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < sTemplate.length())
			{
			int iOpen = sTemplate.indexOf('{', i);
			int iClose = sTemplate.indexOf('}', i);
			if (iOpen < 0 && iClose < 0)
				{
				sb.append(Pattern.quote(sTemplate.substring(i)));
				break;
				}
			if (iClose < 0)
				throw new IllegalArgumentException("Unmatched { at " + iOpen + " in template " + sTemplate);
			if (iOpen < 0 || iClose < iOpen)
				throw new IllegalArgumentException("Unmatched } at " + iClose + " in template " + sTemplate);
			String sName = sTemplate.substring(iOpen + 1, iClose).trim();
			if (sName.length() == 0 || sName.indexOf('{') >= 0)
				throw new IllegalArgumentException("Bad placeholder at " + iOpen + " in template " + sTemplate);
			if (iOpen > i)
				sb.append(Pattern.quote(sTemplate.substring(i, iOpen)));
			sb.append("(.+?)");
			ssNames.add(sName);
			i = iClose + 1;
			}
		p = Pattern.compile(sb.toString());
		}

	public static Template createTemplateParser(String sTemplate)
		{return new Template(sTemplate);}

	/**
	 * True when sText matches the template; then hmVariables gets each placeholder's value.
	 */
	public boolean parse(String sText, HashMap<String, String> hmVariables)
		{
		Matcher m = p.matcher(sText);
		if (!m.matches())
			return false;
		for (int i = 0; i < ssNames.size(); i++)
			hmVariables.put(ssNames.get(i), m.group(i + 1));
		return true;
		}
}
