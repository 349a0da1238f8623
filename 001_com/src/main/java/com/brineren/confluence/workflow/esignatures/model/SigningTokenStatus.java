package com.brineren.confluence.workflow.esignatures.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Where a user is in setting up the signing token, with the token once it may be shown.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class SigningTokenStatus {

    public enum Status {
        NONE, EMAIL_SENT, TOKEN_VALIDATION, SUCCESS
    }

    private Status status;
    private SigningToken signingToken;
}
