package com.brineren.confluence.workflow.esignatures.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Request to e-mail a new signing token to the user's address (or to send it again).
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailSigningRequest {
    private String email;
    private boolean resend;
}
