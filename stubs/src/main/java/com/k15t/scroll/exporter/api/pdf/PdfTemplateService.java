// Stand-in for the vendor type com.k15t.scroll.exporter.api.pdf.PdfTemplateService: the PDF templates
// available in a space.
package com.k15t.scroll.exporter.api.pdf;

import java.io.IOException;
import java.util.List;

public interface PdfTemplateService {
    List<PdfTemplate> getTemplates(String spaceKey) throws IOException;
}
