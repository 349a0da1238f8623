// Stand-in for the vendor type com.k15t.scroll.exporter.api.pdf.PdfExportService (Scroll PDF Exporter app):
// the service that exports a page to PDF.
package com.k15t.scroll.exporter.api.pdf;

import java.io.IOException;

public interface PdfExportService {
    PdfExportRequest createExportRequest(long pageId);

    PdfExportResult export(PdfExportRequest request) throws IOException;
}
