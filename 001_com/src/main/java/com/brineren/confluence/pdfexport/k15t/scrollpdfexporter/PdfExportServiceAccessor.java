/*
 * Gives access to the holder of the optional PDF export service.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

public interface PdfExportServiceAccessor {
    PdfExportServiceHolder getPdfExportServiceHolder();
}
