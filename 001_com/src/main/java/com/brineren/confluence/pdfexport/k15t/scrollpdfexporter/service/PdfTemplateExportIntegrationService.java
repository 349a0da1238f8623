package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;

import java.io.IOException;
import java.util.List;

/**
 * The PDF templates of the Scroll PDF Exporter app available in a space.
 */
public interface PdfTemplateExportIntegrationService
{
    List<PdfTemplateExportIntegrationModel> retrieveAllTemplates(String spaceKey) throws IOException;

    String getTemplateId(String templateName, String spaceKey) throws IOException;

    String getTemplateByName(String templateName, String spaceKey) throws IOException;
}
