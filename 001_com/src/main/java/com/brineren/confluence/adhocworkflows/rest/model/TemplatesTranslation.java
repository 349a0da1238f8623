package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The templates offered for a page in the Lite app, with their translations (the templates of the page to its
 * callers, which take both kinds as Templates).
 */
@XmlRootElement(name = "templates")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TemplatesTranslation extends Templates
{
}
