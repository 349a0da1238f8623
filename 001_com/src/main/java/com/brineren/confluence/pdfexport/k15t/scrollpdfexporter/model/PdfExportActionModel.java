/*
 * Holds the data for one queued pdf export job: the id of the page to export, an optional template
 * id, and the invoking user name and expiry-job flag, which it assigns to fields it inherits.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import com.brineren.confluence.workflow.tasks.model.AbstractQueuedJobModel;

public class PdfExportActionModel extends AbstractQueuedJobModel
{

    /**
     * {@link Long} representing the id of the {@link com.atlassian.confluence.pages.AbstractPage} to export.
     */
    private Long contentId;

    /**
     * {@link String} representing the pdf template the attached pdf should be based on
     */
    private String templateId;

    public PdfExportActionModel()
    {
        super();
    }

    /**
     * The invoking user name goes into the inherited userName field. A null or blank templateId
     * makes the handler take the default export path instead of the template path.
     */
    public PdfExportActionModel(Long contentId, String invokingUsername, String templateId)
    {
        this.contentId = contentId;
        this.userName = invokingUsername;
        this.templateId = templateId;
    }

    /**
     * Runs the three-argument constructor first, so inExpiryJob is the only extra field this one
     * sets.
     */
    public PdfExportActionModel(Long contentId, String invokingUsername, String templateId, Boolean inExpiryJob)
    {
        this(contentId, invokingUsername, templateId);
        this.inExpiryJob = inExpiryJob;
    }

    public Long getContentId()
    {
        return contentId;
    }

    public void setContentId(Long contentId)
    {
        this.contentId = contentId;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }
}
