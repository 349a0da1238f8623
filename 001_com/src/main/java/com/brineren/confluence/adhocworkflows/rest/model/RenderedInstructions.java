package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Create-page instructions of a space workflow: the title, the body rendered to XHTML and the style.
 */
@XmlRootElement(name = "instructions")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class RenderedInstructions
{
    private String title;
    private String body;
    private String style;

    public RenderedInstructions()
    {
    }

    public RenderedInstructions(String title, String body, String style)
    {
        this.title = title;
        this.body = body;
        this.style = style;
    }

    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getStyle() { return style; }
}
