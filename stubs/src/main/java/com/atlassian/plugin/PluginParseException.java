// Stand-in for the host type com.atlassian.plugin.PluginParseException: a plug-in descriptor could not be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException() { }
    public PluginParseException(String message) { super(message); }
    public PluginParseException(String message, Throwable cause) { super(message, cause); }
    public PluginParseException(Throwable cause) { super(cause); }
}
