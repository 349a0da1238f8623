// Stand-in for the host type com.atlassian.confluence.servlet.simpledisplay.PathConverter: turns a short URL path
// (below /display/) into the action path that serves it.
package com.atlassian.confluence.servlet.simpledisplay;

public interface PathConverter {
    boolean handles(String path);

    ConvertedPath getPath(String path);
}
