/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so methods that throw it need not declare it in a throws clause.
 */
package com.brineren.confluence.workflow.extractors;

public class ApprovalsExtractorException extends RuntimeException {
    public ApprovalsExtractorException()
    {
        super();
    }

    public ApprovalsExtractorException(String message)
    {
        super(message);
    }

    public ApprovalsExtractorException(String message,Throwable cause)
    {
        super(message,cause);
    }

    public ApprovalsExtractorException(Throwable cause)
    {
        super(cause);
    }
}
