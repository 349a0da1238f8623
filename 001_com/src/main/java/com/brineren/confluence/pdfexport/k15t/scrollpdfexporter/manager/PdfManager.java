package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.IOException;

/**
 * Exports the current version of a page to PDF (with the default or the job's template) and attaches it.
 */
public interface PdfManager
{
    Attachment attachCurrentVersionPDF(AbstractPage abstractPage) throws IOException, WorkflowException;

    Attachment attachCurrentVersionPDF(AbstractPage abstractPage, PdfExportActionModel model) throws IOException, WorkflowException;
}
