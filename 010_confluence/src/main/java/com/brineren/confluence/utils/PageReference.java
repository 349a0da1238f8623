/*
 * Parses a "space:page:attribute" string into its parts and rebuilds it in toString; the space key
 * and attribute are optional.
 */
package com.brineren.confluence.utils;

public class PageReference
{
	private String spaceKey, pageName, attribute;

	private PageReference(String pageName)
	{
		this.pageName = pageName;
	}
	private PageReference(String spaceKey, String pageName, String attribute)
	{
		this.spaceKey = spaceKey;
		this.pageName = pageName;
		this.attribute = attribute;
	}
	public static PageReference parse(String reference)
	{
		String spaceKey, pageTitle;
		String valueName = null;

		int nameix = reference.indexOf(":");
		if(nameix < 0)
			return new PageReference(reference);

		// A leading colon, as in ":Home", gives a reference whose parts are all null.
		if(nameix == 0 || reference.length() == 1)
			return new PageReference(null, null, null);
		else
		{
			int ix = reference.indexOf(':', nameix + 1);
			// indexOf returns -1 when there is no second colon, so "DOC:Home" takes this branch:
			// space "DOC", page "Home", attribute null.
			if(ix < nameix)
			{
				spaceKey = reference.substring(0, nameix);
				pageTitle = reference.substring(nameix + 1);
			}
			else
			{
				spaceKey = reference.substring(0, nameix);
				pageTitle = reference.substring(nameix + 1, ix);
				// The attribute is everything after the second colon, so "DOC:Home:a:b" yields
				// attribute "a:b", while "DOC:Home:" leaves it null.
				if(reference.length() > ix + 1)
					valueName = reference.substring(ix + 1);
			}
		}
		return new PageReference(spaceKey, pageTitle, valueName);
	}
	public String getSpaceKey()
	{
		return spaceKey;
	}
	public String getPageName()
	{
		return pageName;
	}
	public String getAttribute()
	{
		return attribute;
	}
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if(spaceKey != null)
			sb.append(spaceKey).append(':');
		sb.append(pageName);
		if(attribute != null)
			sb.append(':').append(attribute);
		return sb.toString();
	}
}
