package com.brineren.confluence.publishing.reports.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * What every change of a publishing report shows: who made it, and when.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public abstract class AbstractPublishingReportChange {
    public String userName;
    public String displayName;
    public String userPicture;
    public String date;
}
