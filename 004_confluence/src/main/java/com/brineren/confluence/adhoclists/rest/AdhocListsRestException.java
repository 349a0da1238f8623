package com.brineren.confluence.adhoclists.rest;

import com.brineren.confluence.adhoclists.AdhocListsException;

import javax.ws.rs.core.Response;

/**
 * Ends a REST call with the given HTTP status and, as the response entity, the message as given
 * (it may be rendered HTML, so it is not encoded).
 */
public class AdhocListsRestException extends AdhocListsException {

    private final int status;
    private final String message;

    public AdhocListsRestException(int status) {
        this(status, null);
    }

    public AdhocListsRestException(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public AdhocListsRestException(Response.Status status, String message) {
        this(status.getStatusCode(), message);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
