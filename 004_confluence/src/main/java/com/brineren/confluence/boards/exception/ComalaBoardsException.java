/*
 * Unchecked exception for board errors; both constructors HTML-encode the message with HtmlUtil
 * before passing it on to RuntimeException.
 */
package com.brineren.confluence.boards.exception;

import com.atlassian.confluence.util.HtmlUtil;

public class ComalaBoardsException extends RuntimeException
{
    public ComalaBoardsException(String message)
    {
        super(HtmlUtil.htmlEncode(message));
    }

    public ComalaBoardsException(String message, Throwable cause)
    {
        super(HtmlUtil.htmlEncode(message), cause);
    }
}
