/*
 * An exception whose message is the text looked up by key through
 * ConfluenceActionSupport.getTextStatic, optionally with parameters. The one-, two- and
 * three-argument constructors pack their arguments into an array and delegate to the array form.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/** Publishing or copy exceptions to display to the user. */
public class PublishingUserException extends PublishingException
{
    public PublishingUserException(String key)
    {
        super(ConfluenceActionSupport.getTextStatic(key));
    }

    public PublishingUserException(String key, Object[] params)
    {
        super(ConfluenceActionSupport.getTextStatic(key, params));
    }

    public PublishingUserException(String key, Object p1)
    {
        this(key, new Object[] { p1 });
    }

    public PublishingUserException(String key, Object p1, Object p2)
    {
        this(key, new Object[] { p1, p2 });
    }

    public PublishingUserException(String key, Object p1, Object p2, Object p3)
    {
        this(key, new Object[] { p1, p2, p3 });
    }
}
