// Stand-in for the host type com.atlassian.confluence.macro.MacroExecutionException: an XHTML macro failed.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException() { }
    public MacroExecutionException(String message) { super(message); }
    public MacroExecutionException(String message, Throwable cause) { super(message, cause); }
    public MacroExecutionException(Throwable cause) { super(cause); }
}
