package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfTemplateExportIntegrationServiceAccessor;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfTemplateExportIntegrationServiceHolder;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper.PdfTemplateMapper;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.k15t.scroll.exporter.api.pdf.PdfTemplate;
import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Default auxiliary service to retrieve all {@link PdfTemplate}s as a list of
 * {@link PdfTemplateExportIntegrationModel}s.
 */
public class DefaultPdfTemplateExportIntegrationService implements PdfTemplateExportIntegrationService
{

    private final PdfTemplateExportIntegrationServiceAccessor pdfTemplateExportIntegrationServiceAccessor;

    // Scroll template id used when no template matches by name or id
    private static final String DEFAULT_TEMPLATE_ID = "com.k15t.scroll.pdf.default-template-documentation";

    /**
     * Default constructor for the class
     * @param pdfTemplateExportIntegrationServiceAccessor Scroll API pdf template service accessor, used
     *                                                     to get all {@link PdfTemplate}s
     */
    public DefaultPdfTemplateExportIntegrationService(PdfTemplateExportIntegrationServiceAccessor pdfTemplateExportIntegrationServiceAccessor)
    {
        this.pdfTemplateExportIntegrationServiceAccessor = pdfTemplateExportIntegrationServiceAccessor;
    }

    @Override
    public List<PdfTemplateExportIntegrationModel> retrieveAllTemplates(String spaceKey) throws IOException
    {
        PdfTemplateService pdfTemplateService = (PdfTemplateService) getPdfTemplateService().getPdfTemplateService();
        // retrieve templates based on spaceKey
        List<PdfTemplate> pdfTemplateList = pdfTemplateService.getTemplates(spaceKey);
        // each template is translated into its model via the PdfTemplateMapper.
        return PdfTemplateMapper.retrievedTemplatesToModel(pdfTemplateList);
    }

    private PdfTemplateExportIntegrationServiceHolder getPdfTemplateService()
    {
        return pdfTemplateExportIntegrationServiceAccessor.getPdfTemplateExportIntegrationServiceHolder();
    }

    public String getTemplateId(String templateName, String spaceKey) throws IOException
    {
        return getTemplateByName(templateName, spaceKey);
    }

    public String getTemplateByName(String templateName, String spaceKey) throws IOException
    {
        List<PdfTemplateExportIntegrationModel> retrievedTemplates = retrieveAllTemplates(spaceKey);
        Optional<String> existingTemplateId = retrievedTemplates.stream()
                .filter(template -> template.getTemplateName().equals(templateName))
                .map(PdfTemplateExportIntegrationModel::getTemplateId)
                .findFirst();

        // A match by name takes precedence; otherwise the given value is tried as a template id
        return existingTemplateId.orElseGet(() -> getTemplateById(retrievedTemplates, templateName));
    }

    private String getTemplateById(List<PdfTemplateExportIntegrationModel> retrievedTemplates, String templateName)
    {
        Optional<String> existingTemplateId = retrievedTemplates.stream()
                .filter(template -> template.getTemplateId().equals(templateName))
                .map(PdfTemplateExportIntegrationModel::getTemplateId)
                .findFirst();
        return existingTemplateId.orElse(DEFAULT_TEMPLATE_ID);
    }
}
