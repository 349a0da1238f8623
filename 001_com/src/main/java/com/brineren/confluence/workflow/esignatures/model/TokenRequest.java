package com.brineren.confluence.workflow.esignatures.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A one-time code that the user enters to validate the signing token.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenRequest {
    private String token;
}
