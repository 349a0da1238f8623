// Stand-in for the host type com.atlassian.confluence.core.BodyType: the format of a content body.
package com.atlassian.confluence.core;

public enum BodyType {
    RAW, WIKI, XHTML;

    public int toInt() { return ordinal(); }
}
