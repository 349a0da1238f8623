/*
 * Extends Template with two translated strings and uses the same root element name, so both kinds
 * serialize as template.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.Workflow;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A template of the Lite app, with the translated name and description shown in the picker.
 */
@XmlRootElement(name = "template")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TemplateTranslation extends Template
{
    private String nameTranslation;
    private String descriptionTranslation;

    /**
     * No-argument constructor for JAXB; both translations stay null.
     */
    public TemplateTranslation()
    {
    }

    /**
     * The name and raw description come from the workflow itself, so the inherited id is the hash
     * of the workflow's name. The translations are stored beside them and do not replace them.
     */
    public TemplateTranslation(Workflow workflow, String renderedDescription, List<? extends Workflow.State> workflowStates,
                               String nameTranslation, String descriptionTranslation)
    {
        super(workflow.getName(), workflow.getDescription(), renderedDescription, workflowStates);
        this.nameTranslation = nameTranslation;
        this.descriptionTranslation = descriptionTranslation;
    }

    public String getNameTranslation() { return nameTranslation; }
    public String getDescriptionTranslation() { return descriptionTranslation; }
}
