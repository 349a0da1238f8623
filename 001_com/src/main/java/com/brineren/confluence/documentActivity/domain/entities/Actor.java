package com.brineren.confluence.documentActivity.domain.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A user taking part in an activity. The id is the user key (or a placeholder name); showAsLink is
 * true only for real users.
 */
@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Actor implements com.brineren.workflow.model.document.activity.Actor {
    private String id;
    private String name;
    private String displayName;
    private String profilePicPath;
    private boolean showAsLink;
}
