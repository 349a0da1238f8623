/*
 * Wraps one export service reference fixed at construction and returns it as Object, so callers
 * must cast it before use.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.k15t.scroll.exporter.api.pdf.PdfExportService;

public class PdfExportServiceHolder {
    private final PdfExportService pdfExportService;

    public PdfExportServiceHolder(PdfExportService pdfExportService) {
        this.pdfExportService = pdfExportService;
    }

    public Object getPdfExportService() {
        return this.pdfExportService;
    }
}
