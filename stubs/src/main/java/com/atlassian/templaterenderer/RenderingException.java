// Stand-in for the host type com.atlassian.templaterenderer.RenderingException: a template failed to render.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
    public RenderingException(Throwable cause) { super(cause); }
}
