/*
 * Exception that carries a rejected label beside its message; the label is HTML-encoded once at
 * construction, so getInvalidLabel returns the encoded form.
 */
package com.brineren.confluence.adhoclists.exceptions;

import com.atlassian.confluence.util.HtmlUtil;
import com.brineren.confluence.adhoclists.AdhocListsException;

public class InvalidLabelException extends AdhocListsException {

	String invalidLabel;
	
	public InvalidLabelException(String msg, String invalidLabel) {
		super(msg);
		this.invalidLabel = HtmlUtil.htmlEncode(invalidLabel);
	}
	
	public String getInvalidLabel() {
		return invalidLabel;
	}
}
