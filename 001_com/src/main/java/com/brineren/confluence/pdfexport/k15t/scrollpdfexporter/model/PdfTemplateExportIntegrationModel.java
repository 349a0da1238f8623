package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

/**
 * A PDF template of the Scroll PDF Exporter app: its id and name.
 */
public class PdfTemplateExportIntegrationModel
{
    private final String templateId;
    private final String templateName;

    public PdfTemplateExportIntegrationModel(String templateId, String templateName)
    {
        this.templateId = templateId;
        this.templateName = templateName;
    }

    public String getTemplateId() { return templateId; }
    public String getTemplateName() { return templateName; }

    /**
     * A template is available when none was asked for (the exporter's default is used) or when
     * the asked-for name resolved to a template id.
     */
    public boolean isTemplateAvailable(String templateId, String userTypedTemplate)
    {
        if (userTypedTemplate == null || userTypedTemplate.trim().isEmpty())
        {
            return true;
        }
        return templateId != null && !templateId.isEmpty();
    }
}
