/*
 * Builds a new list holding one id and name model for each exporter template. A null input list
 * gives an empty list rather than null, so callers can always iterate over the result.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.k15t.scroll.exporter.api.pdf.PdfTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the Scroll PDF Exporter's templates into the app's model, in the same order.
 */
public final class PdfTemplateMapper
{
    private PdfTemplateMapper()
    {
    }

    public static List<PdfTemplateExportIntegrationModel> retrievedTemplatesToModel(List<PdfTemplate> templates)
    {
        List<PdfTemplateExportIntegrationModel> models = new ArrayList<>();
        if (templates != null)
        {
            for (PdfTemplate template : templates)
            {
                // Each element must be non-null, because getId and getName are called on it
                // directly.
                models.add(new PdfTemplateExportIntegrationModel(template.getId(), template.getName()));
            }
        }
        return models;
    }
}
