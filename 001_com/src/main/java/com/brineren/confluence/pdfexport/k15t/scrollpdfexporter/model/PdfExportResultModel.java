package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import java.io.InputStream;

/**
 * The outcome of a PDF export: the file (name, size, content) and whether the export succeeded.
 */
public class PdfExportResultModel
{
    private final boolean successful;
    private final String filename;
    private final Long fileSize;
    private final InputStream content;

    public PdfExportResultModel(boolean successful, String filename, Long fileSize, InputStream content)
    {
        this.successful = successful;
        this.filename = filename;
        this.fileSize = fileSize;
        this.content = content;
    }

    public boolean isSuccessful() { return successful; }
    public String getFilename() { return filename; }
    public Long getFileSize() { return fileSize; }
    public InputStream getContent() { return content; }
}
