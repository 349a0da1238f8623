// Stand-in for the host type com.atlassian.confluence.api.model.accessmode.AccessMode: whether the site accepts
// changes.
package com.atlassian.confluence.api.model.accessmode;

public enum AccessMode {
    READ_WRITE, READ_ONLY
}
