/*
 * One page change in a publishing report. It adds only the change kind to the shared base, and
 * Jackson leaves out null or empty fields.
 */
package com.brineren.confluence.publishing.reports.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class PublishingReportPageChange extends AbstractPublishingReportChange {
    public PublishingReportChangeTypesEnum type;
}
