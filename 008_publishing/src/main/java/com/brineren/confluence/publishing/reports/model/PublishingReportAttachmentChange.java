/*
 * One attachment change in a publishing report. It adds the change kind, attachment name and
 * attachment version to the shared change base. Fields are bound directly, and null or empty
 * values are dropped from JSON.
 */
package com.brineren.confluence.publishing.reports.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class PublishingReportAttachmentChange extends AbstractPublishingReportChange {
    public PublishingReportAttachmentChangeTypesEnum type;
    public String attachmentName;
    public int attachmentVersion;
}
