// Stand-in for the vendor type com.k15t.scroll.exporter.api.pdf.PdfExportResult: the exported file.
package com.k15t.scroll.exporter.api.pdf;

import java.io.IOException;
import java.io.InputStream;

public interface PdfExportResult {
    boolean isSuccessful();

    String getFileName();

    long getFileSize();

    InputStream getInputStream() throws IOException;
}
