/*
 * Bound body holding the credentials type and the per-user signing data. FIELD access binds the
 * public fields directly, so the binder doesn't need the setter.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.brineren.confluence.workflow.esignatures.model.UserEsignatureData;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The e-signature credentials type ("confluence" or "otp") and every user's signing token data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestESignatures {

    public String credentials;
    public List<UserEsignatureData> userEsignatureData;

    public RestESignatures() {
    }

    /**
     * userEsignatureData stays null until setUserEsignatureData is called.
     */
    public RestESignatures(String credentials) {
        this.credentials = credentials;
    }

    public void setUserEsignatureData(List<UserEsignatureData> userEsignatureData) {
        this.userEsignatureData = userEsignatureData;
    }
}
