/*
 * A content event reporting a failed PDF export of a page, together with the workflow state it was
 * in and a message. getContent returns that page, so listeners of content events can tell which
 * page failed.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.model.State;

/**
 * Published when the PDF of a page could not be exported or attached; carries the error message.
 */
public class PdfExportErrorEvent extends ContentEvent implements WorkflowEvent
{
    private final AbstractPage page;
    private final State state;
    private final String errorMessage;

    public PdfExportErrorEvent(Object source, AbstractPage page, State state, String errorMessage)
    {
        super(source);
        this.page = page;
        this.state = state;
        this.errorMessage = errorMessage;
    }

    public PdfExportErrorEvent(Object source, AbstractPage page, State state, Exception exception)
    {
        // Only the message is kept; the stack trace is dropped, and a null message stays null.
        this(source, page, state, exception.getMessage());
    }

    @Override
    public ContentEntityObject getContent()
    {
        return page;
    }

    @Override
    public State getState()
    {
        return state;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
