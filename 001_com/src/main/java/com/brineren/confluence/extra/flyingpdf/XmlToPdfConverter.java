package com.brineren.confluence.extra.flyingpdf;

import com.atlassian.confluence.importexport.ImportExportException;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Turns an XHTML document into a PDF file.
 */
public interface XmlToPdfConverter
{
    /**
     * Writes the PDF to a new export file named after the given name and returns it. Resources of
     * the document are resolved against the site's base URL plus the context path.
     */
    File convertXhtmlToPdf(String filename, Document xhtml, String contextPath) throws ImportExportException;
}
