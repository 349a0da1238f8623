/*
 * Holds one page of an out-of-sync report: its name, link, version and list of changes. Fields are
 * bound directly by JAXB, and Jackson leaves out null or empty values.
 */
package com.brineren.confluence.publishing.reports.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class OutOfSyncAbstractPage {
    public String pageName;
    public String pageLink;
    public int version;
    public List<AbstractPublishingReportChange> changes;
}
