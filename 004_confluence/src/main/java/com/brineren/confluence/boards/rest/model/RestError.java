/*
 * JSON error body of the boards API. JAXB reads the private fields directly, so no getters are
 * needed, and it needs the no-argument constructor.
 */
package com.brineren.confluence.boards.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JSON body of a failed boards REST call: {"status", "message"}.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestError {

    private int status;
    private String message;

    public RestError() {
    }

    public RestError(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
