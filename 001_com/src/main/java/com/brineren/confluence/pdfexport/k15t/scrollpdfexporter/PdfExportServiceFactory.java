/*
 * Optional-service wrapper typed to the external PDF export service. Each call to get fetches the
 * service through the base class and wraps it in a new holder.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.brineren.confluence.ipc.OptionalService;
import com.k15t.scroll.exporter.api.pdf.PdfExportService;

public class PdfExportServiceFactory extends OptionalService<PdfExportService> {
    public PdfExportServiceFactory() {
        super(PdfExportService.class);
    }

    public PdfExportServiceHolder get() {
        PdfExportService pdfExportService = this.getService();
        return new PdfExportServiceHolder(pdfExportService);
    }
}
