// Stand-in for the vendor type com.k15t.scroll.exporter.api.pdf.PdfTemplate: a PDF template.
package com.k15t.scroll.exporter.api.pdf;

public interface PdfTemplate {
    String getId();

    String getName();
}
