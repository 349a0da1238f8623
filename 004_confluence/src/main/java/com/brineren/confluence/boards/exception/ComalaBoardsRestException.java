package com.brineren.confluence.boards.exception;

/**
 * Ends a REST call of the boards API with the given HTTP status and message.
 */
public class ComalaBoardsRestException extends ComalaBoardsException
{
    private final int status;

    public ComalaBoardsRestException(int status, String message)
    {
        super(message);
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
