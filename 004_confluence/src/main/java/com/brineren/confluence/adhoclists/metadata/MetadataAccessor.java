/*
 * Contract for reading and writing named string metadata on a page, plus a read-only flag.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.atlassian.confluence.pages.AbstractPage;

public interface MetadataAccessor {
    String getValue(AbstractPage page, String valueName);
    void setValue(AbstractPage page, String valueName, String value);
    boolean isReadOnly();
}
