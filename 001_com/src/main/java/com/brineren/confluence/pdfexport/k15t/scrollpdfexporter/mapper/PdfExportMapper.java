package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;
import com.k15t.scroll.exporter.api.pdf.PdfExportResult;

import java.io.IOException;

/**
 * Turns the Scroll PDF Exporter's export result into the app's model.
 */
public final class PdfExportMapper
{
    private PdfExportMapper()
    {
    }

    /**
     * A null result (nothing exported) gives null.
     */
    public static PdfExportResultModel exportRecordToModel(PdfExportResult result) throws IOException
    {
        if (result == null)
        {
            return null;
        }
        return new PdfExportResultModel(result.isSuccessful(), result.getFileName(), result.getFileSize(), result.getInputStream());
    }
}
