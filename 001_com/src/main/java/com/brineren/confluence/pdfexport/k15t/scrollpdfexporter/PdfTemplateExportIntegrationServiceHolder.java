/*
 * Wraps one template service reference fixed at construction and returns it as Object, so callers
 * must cast it to use its methods.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

public class PdfTemplateExportIntegrationServiceHolder {
    private final PdfTemplateService pdfTemplateService;

    public PdfTemplateExportIntegrationServiceHolder(PdfTemplateService pdfTemplateService) {
        this.pdfTemplateService = pdfTemplateService;
    }

    public Object getPdfTemplateService() {
        return this.pdfTemplateService;
    }
}
