package com.brineren.confluence.workflow.esignatures.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A user's signing token as the e-signatures admin page lists it.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class UserEsignatureData {
    private String userName;
    private String userImage;
    private String userKey;
    private Long lastAttempt;
    private Long creationDate;
    private Integer failedAttempts;
    private Long expirationDate;
}
