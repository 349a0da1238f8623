package com.brineren.confluence.rpc;

/**
 * A failed XML-RPC exchange with a remote Confluence: a message for the user and, where there is
 * one, the error that caused it.
 */
public class XmlRpcException extends Exception {

    private final Throwable throwable;

    public XmlRpcException(String message) {
        this(message, null);
    }

    public XmlRpcException(Throwable throwable) {
        this(throwable.getMessage(), throwable);
    }

    public XmlRpcException(String message, Throwable throwable) {
        super(message, throwable);
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
