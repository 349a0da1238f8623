/*
 * Optional-service wrapper typed to the external PDF template service. Each call to get fetches
 * the service through the base class and wraps it in a new holder, with nothing cached.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.brineren.confluence.ipc.OptionalService;
import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

public class PdfTemplateExportIntegrationServiceFactory extends OptionalService<PdfTemplateService> {
    public PdfTemplateExportIntegrationServiceFactory() {
        super(PdfTemplateService.class);
    }

    public PdfTemplateExportIntegrationServiceHolder get() {
        PdfTemplateService pdfTemplateService = this.getService();
        return new PdfTemplateExportIntegrationServiceHolder(pdfTemplateService);
    }
}
