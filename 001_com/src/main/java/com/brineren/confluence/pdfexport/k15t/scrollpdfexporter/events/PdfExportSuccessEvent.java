package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.model.State;

/**
 * Published when the PDF of a page has been exported and attached to it.
 */
public class PdfExportSuccessEvent extends ContentEvent implements WorkflowEvent
{
    private final AbstractPage page;
    private final State state;
    private final Attachment attachment;

    public PdfExportSuccessEvent(Object source, AbstractPage page, State state, Attachment attachment)
    {
        super(source);
        this.page = page;
        this.state = state;
        this.attachment = attachment;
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

    public Attachment getAttachment()
    {
        return attachment;
    }

    /**
     * The absolute download URL of the attached PDF, or null when there is no attachment.
     */
    public String getDownloadUrl(String baseUrl)
    {
        return attachment == null ? null : baseUrl + attachment.getDownloadPath();
    }
}
