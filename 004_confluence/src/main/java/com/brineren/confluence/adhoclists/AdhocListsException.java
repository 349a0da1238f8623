/*
 * Checked plugin exception whose string constructor HTML-encodes the message, so getMessage
 * returns already-encoded text.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.confluence.util.HtmlUtil;

public class AdhocListsException extends Exception {
    public AdhocListsException() {
    }

    public AdhocListsException(String s) {
        super(HtmlUtil.htmlEncode(s));
    }

    public AdhocListsException(Throwable throwable) {
        super(throwable);
    }
}
