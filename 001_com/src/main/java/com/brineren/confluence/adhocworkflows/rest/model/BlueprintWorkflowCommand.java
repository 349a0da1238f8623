/*
 * Request body of four plain strings for the blueprint binding: the workflow, the blueprint and
 * template keys, and the label. JAXB fills the fields directly, and any value the client leaves
 * out stays null.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds (or unbinds) a space workflow to a blueprint's template under a label.
 */
@XmlRootElement(name = "blueprintworkflow")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class BlueprintWorkflowCommand
{
    /**
     * No value is checked here; callers get exactly what the client sent, including empty strings.
     */
    private String workflow;
    private String blueprintKey;
    private String templateKey;
    private String label;

    public String getWorkflow() { return workflow; }
    public void setWorkflow(String workflow) { this.workflow = workflow; }
    public String getBlueprintKey() { return blueprintKey; }
    public void setBlueprintKey(String blueprintKey) { this.blueprintKey = blueprintKey; }
    public String getTemplateKey() { return templateKey; }
    public void setTemplateKey(String templateKey) { this.templateKey = templateKey; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
