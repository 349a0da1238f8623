/*
 * Collects templates in the order they are added, under one templates root element for the REST
 * response.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The templates offered for a page.
 */
@XmlRootElement(name = "templates")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Templates
{
    /**
     * Declared as Template, so subclass instances such as translated templates can be added as
     * well; it starts empty.
     */
    private List<Template> templates = new ArrayList<Template>();

    public void add(Template template)
    {
        templates.add(template);
    }

    public List<Template> getTemplates()
    {
        return templates;
    }
}
