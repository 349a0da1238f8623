// Stand-in for the host type com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter: keeps
// the results the current user may view.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.search.v2.SearchFilter;

public final class ContentPermissionsSearchFilter implements SearchFilter {
    private static final ContentPermissionsSearchFilter INSTANCE = new ContentPermissionsSearchFilter();

    private ContentPermissionsSearchFilter() {
    }

    public static ContentPermissionsSearchFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public String getKey() {
        return "contentPermissions";
    }
}
