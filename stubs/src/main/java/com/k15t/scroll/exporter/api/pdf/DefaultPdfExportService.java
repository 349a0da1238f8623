// Stand-in for the Scroll PDF Exporter app's implementation of com.k15t.scroll.exporter.api.pdf.PdfExportService,
// which the app offers to other plug-ins as an OSGi service (the host's bundle context finds it by type): exports the
// current version of a page as the page view shows it (its body rendered with its macros, under its title) to a
// PDF file, through Flying Saucer. Every template looks the same here.
package com.k15t.scroll.exporter.api.pdf;

import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

@standin.HostService({"pdfExportService"})
public class DefaultPdfExportService implements PdfExportService {
    private final PageManager pageManager;
    private final Renderer viewRenderer;

    public DefaultPdfExportService(PageManager pageManager, Renderer viewRenderer) {
        this.pageManager = pageManager;
        this.viewRenderer = viewRenderer;
    }

    @Override
    public PdfExportRequest createExportRequest(long pageId) {
        return new PdfExportRequest(pageId);
    }

    @Override
    public PdfExportResult export(PdfExportRequest request) throws IOException {
        AbstractPage page = pageManager.getAbstractPage(request.getPageId());
        if (page == null) throw new IOException("No page with id " + request.getPageId());
        Document html = Jsoup.parse("<html><head><title></title></head><body><h1></h1>" + viewRenderer.render(page) + "</body></html>");
        html.title(page.getTitle());
        html.selectFirst("h1").text(page.getTitle());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try {
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocument(new W3CDom().fromJsoup(html), null);
            renderer.layout();
            renderer.createPDF(pdf);
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        }
        byte[] data = pdf.toByteArray();
        String fileName = page.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf";
        return new PdfExportResult() {
            @Override public boolean isSuccessful() { return true; }
            @Override public String getFileName() { return fileName; }
            @Override public long getFileSize() { return data.length; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(data); }
        };
    }
}
