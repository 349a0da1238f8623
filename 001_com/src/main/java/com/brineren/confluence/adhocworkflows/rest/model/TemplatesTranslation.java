package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The templates offered for a page in the Lite app, with their translations.
 */
@XmlRootElement(name = "templates")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TemplatesTranslation
{
    private List<TemplateTranslation> templates = new ArrayList<TemplateTranslation>();

    public void add(TemplateTranslation template)
    {
        templates.add(template);
    }

    public List<TemplateTranslation> getTemplates()
    {
        return templates;
    }
}
