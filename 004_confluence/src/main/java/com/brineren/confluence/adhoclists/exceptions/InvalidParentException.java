/*
 * Message-only subclass of the plugin's base exception, with no extra state.
 */
package com.brineren.confluence.adhoclists.exceptions;

import com.brineren.confluence.adhoclists.AdhocListsException;

public class InvalidParentException extends AdhocListsException {

	public InvalidParentException(String msg) {
		super(msg);
	}
}
