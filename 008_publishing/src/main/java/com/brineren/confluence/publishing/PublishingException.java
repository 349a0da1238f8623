package com.brineren.confluence.publishing;

/** Exceptions for due to invalid publish or copy operations. */
public class PublishingException extends Exception
{

    /**
     * Constructs an instance of <code>PublishingException</code> with the specified detail message.
     *
     * @param msg
     *            the detail message.
     */
    public PublishingException(final String msg)
    {
        // A checked exception, so every method declaring it forces callers to catch or rethrow.
        super(msg);
    }
}
