// Stand-in for the Scroll PDF Exporter app's implementation of com.k15t.scroll.exporter.api.pdf.PdfTemplateService,
// offered as an OSGi service: the app's one built-in template, available in every space (no space has templates of
// its own here).
package com.k15t.scroll.exporter.api.pdf;

import java.util.List;

@standin.HostService({"pdfTemplateService"})
public class DefaultPdfTemplateService implements PdfTemplateService {
    private static final PdfTemplate DOCUMENTATION = new PdfTemplate() {
        @Override public String getId() { return "com.k15t.scroll.pdf.default-template-documentation"; }
        @Override public String getName() { return "Documentation"; }
    };

    @Override
    public List<PdfTemplate> getTemplates(String spaceKey) {
        return List.of(DOCUMENTATION);
    }
}
