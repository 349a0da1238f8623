// Stand-in for the vendor type com.k15t.scroll.exporter.api.pdf.PdfExportRequest: what to export
// (page, scope, template).
package com.k15t.scroll.exporter.api.pdf;

public class PdfExportRequest {
    private final long pageId;
    private String exportScope;
    private String templateId;

    public PdfExportRequest(long pageId) {
        this.pageId = pageId;
    }

    public PdfExportRequest withExportScope(String exportScope) {
        this.exportScope = exportScope;
        return this;
    }

    public PdfExportRequest withTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public long getPageId() {
        return pageId;
    }

    public String getTemplateId() {
        return templateId;
    }
}
