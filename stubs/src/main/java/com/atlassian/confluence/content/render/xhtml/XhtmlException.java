// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.XhtmlException: a storage-format conversion failed.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) { super(message); }
    public XhtmlException(String message, Throwable cause) { super(message, cause); }
    public XhtmlException(Throwable cause) { super(cause); }
}
