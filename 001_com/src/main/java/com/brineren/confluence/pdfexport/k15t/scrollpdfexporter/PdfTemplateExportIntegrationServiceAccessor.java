/*
 * Gives access to the holder of the optional PDF template service.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

public interface PdfTemplateExportIntegrationServiceAccessor {
    PdfTemplateExportIntegrationServiceHolder getPdfTemplateExportIntegrationServiceHolder();
}
