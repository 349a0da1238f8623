/*
 * Converts one XHTML DOM into a PDF file. It asks the file name generator for the target file,
 * then wires a Flying Saucer renderer to a user agent that loads resources through Confluence's
 * managers. It then lays the document out and streams the PDF into that file. The generator
 * arrives through its setter and must be set before convertXhtmlToPdf, which dereferences it. I/O
 * and rendering failures surface as ImportExportException.
 */
package com.brineren.confluence.extra.flyingpdf;

import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.impl.ExportFileNameGenerator;
import com.atlassian.confluence.importexport.resource.DownloadResourceManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.webresource.PluginResourceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Renders XHTML to PDF with Flying Saucer. Images and other resources of the page are read through
 * Confluence's download and plug-in resource managers, as the current user.
 */
public class FlyingSaucerXmlToPdfConverter implements XmlToPdfConverter
{
    private final DownloadResourceManager downloadResourceManager;
    private final PluginResourceLocator pluginResourceLocator;
    private final SettingsManager settingsManager;
    /**
     * Not final, because it is injected after construction through setPdfExportFileNameGenerator.
     */
    private ExportFileNameGenerator pdfExportFileNameGenerator;

    public FlyingSaucerXmlToPdfConverter(DownloadResourceManager downloadResourceManager,
                                         PluginResourceLocator pluginResourceLocator,
                                         SettingsManager settingsManager)
    {
        this.downloadResourceManager = downloadResourceManager;
        this.pluginResourceLocator = pluginResourceLocator;
        this.settingsManager = settingsManager;
    }

    public void setPdfExportFileNameGenerator(ExportFileNameGenerator pdfExportFileNameGenerator)
    {
        this.pdfExportFileNameGenerator = pdfExportFileNameGenerator;
    }

    @Override
    public File convertXhtmlToPdf(String filename, Document xhtml, String contextPath) throws ImportExportException
    {
        // Read on every conversion, so a changed base URL applies from the next export on.
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        File pdf;
        try
        {
            pdf = pdfExportFileNameGenerator.getExportFile(filename);
        }
        catch (IOException e)
        {
            throw new ImportExportException(e);
        }

        // The user agent gets this same output device the renderer draws on.
        ITextOutputDevice outputDevice = new ITextOutputDevice(ITextRenderer.DEFAULT_DOTS_PER_POINT);
        ConfluenceExportUserAgent userAgent = new ConfluenceExportUserAgent(outputDevice, baseUrl, downloadResourceManager, pluginResourceLocator);
        ITextRenderer renderer = new ITextRenderer(ITextRenderer.DEFAULT_DOTS_PER_POINT, ITextRenderer.DEFAULT_DOTS_PER_PIXEL, outputDevice, userAgent);
        // Relative resources resolve against base URL + context path + "/"; a base B with the
        // context "/c" gives "B/c/", and a null context gives "B/".
        renderer.setDocument(xhtml, baseUrl + (contextPath == null ? "" : contextPath) + "/");
        // Layout must run before createPDF can write pages.
        renderer.layout();
        try (OutputStream out = new FileOutputStream(pdf))
        {
            renderer.createPDF(out);
        }
        catch (Exception e)
        {
            // Any failure while opening, rendering or writing, checked or not, becomes
            // ImportExportException.
            throw new ImportExportException(e);
        }
        return pdf;
    }
}
