/*
 * Declares two ways to export an AbstractPage, which covers pages and blog posts, to PDF: one
 * takes only the page, the other also takes a PdfExportActionModel. Both return a
 * PdfExportResultModel and may throw IOException.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;

import java.io.IOException;

/**
 * Exports a page to PDF through the Scroll PDF Exporter app.
 */
public interface PdfExporterService
{
    PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage) throws IOException;

    PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, PdfExportActionModel model) throws IOException;
}
