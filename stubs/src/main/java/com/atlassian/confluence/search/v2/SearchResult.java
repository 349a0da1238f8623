// Stand-in for the host type com.atlassian.confluence.search.v2.SearchResult: one hit of a search; its handle
// ("<class name>-<id>") finds the content again through the AnyTypeDao.
package com.atlassian.confluence.search.v2;

public interface SearchResult {
    Object getHandle();

    String getDisplayTitle();

    String getType();

    /** The value of a stored index field of the hit (several values joined by spaces), or null. */
    default String getField(String fieldName) { return null; }
}
