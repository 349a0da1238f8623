/*
 * Immutable holder that ties a page to its page state and to the ReadAck element that applies to
 * it. All three references are fixed at construction and exposed only through getters.
 */
package com.brineren.confluence.readack.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

import java.io.Serializable;

public class ReadAckPage  implements Serializable {
    private final AbstractPage page;
	private final PageState pageState;
    private final ReadAck readAck;

    public ReadAckPage(final AbstractPage page, final PageState pageState, final ReadAck readAck) {
        this.page = page;
		this.pageState = pageState;
        this.readAck = readAck;
    }

    public AbstractPage getPage() {
        return page;
    }

	public PageState getPageState() { return pageState;  }

    public ReadAck getReadAck() {
        return readAck;
    }

    @Override
    public String toString() {
        // The text form lists the page and readAck but leaves out pageState.
        return "ReadAckPage{" +
                "page=" + page +
                ", readAck=" + readAck +
                '}';
    }
}
