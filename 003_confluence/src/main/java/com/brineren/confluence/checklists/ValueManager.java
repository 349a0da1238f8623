/*
 * Expands @keyword@ tokens in a value name against a content object. replaceKeywords walks the
 * string, copying literal text and replacing each token with what getKeywordValue resolves.
 * Keywords match case-insensitively and cover the current user, the content's title, creator and
 * last modifier. Any other keyword falls back to a metadata value read through the injected
 * serializer, then to an empty string.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.brineren.confluence.utils.MetadataSerializer;

public class ValueManager {
	private final String SEPARATOR = "@";
	private final MetadataSerializer metadataSerializer;

	public ValueManager(MetadataSerializer metadataSerializer) {
		this.metadataSerializer = metadataSerializer;
	}

	public String replaceKeywords(ContentEntityObject ceo, String valueNameWithKeywords) {
		if(valueNameWithKeywords == null)
			return null;
		
		int ix = valueNameWithKeywords.indexOf(SEPARATOR);
		if(ix < 0)
			return valueNameWithKeywords;
		
		StringBuffer sb = new StringBuffer();
		int start = 0;
		// Trace "a@b@c@d": "a" is copied, "b" is resolved, "c" is copied as a literal, then "d" is
		// resolved up to the end, since a token without a closing separator runs to the end. A
		// lone trailing "@" is dropped.
		do {
			sb.append(valueNameWithKeywords.substring(start, ix));
			if(ix + 1 >= valueNameWithKeywords.length()) {
				start = ix + 1;
				break;
			}
			int nextix = valueNameWithKeywords.indexOf(SEPARATOR, ix + 1);
			if(nextix < 0)
				nextix = valueNameWithKeywords.length();
			String keyword = valueNameWithKeywords.substring(ix + 1, nextix);
			sb.append(getKeywordValue(ceo, keyword));
		
			start = nextix + 1;
			ix = start < valueNameWithKeywords.length() ? valueNameWithKeywords.indexOf(SEPARATOR, start) : -1;
		} while(ix > 0);
		
		if(start < valueNameWithKeywords.length())
			sb.append(valueNameWithKeywords.substring(start));
		
		return sb.toString();
	}

	private String getKeywordValue(ContentEntityObject ceo, String keyword) {
		// With no logged-in user, both user keywords yield "anonymous".
		if(keyword.equalsIgnoreCase("user")) {
			User user = AuthenticatedUserThreadLocal.get();
			if(user == null)
				return "anonymous";
			return user.getName();
		}
		if(keyword.equalsIgnoreCase("userfullname")) {
			User user = AuthenticatedUserThreadLocal.get();
			if(user == null)
				return "anonymous";
			return user.getFullName();
		}
		if(keyword.equalsIgnoreCase("self") || keyword.equalsIgnoreCase("title"))
			return ceo.getTitle();
		if(keyword.equalsIgnoreCase("creator"))
			return ceo.getCreator().getName();
		if(keyword.equalsIgnoreCase("modifier"))
			return ceo.getLastModifier().getName();
		String value = metadataSerializer.getMetadataValue(ceo, keyword);
		if(value != null)
			return value;
		return "";
	}
}
