// Stand-in for the host type com.atlassian.confluence.pages.actions.PageAware: an action that works on a page.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware {
    AbstractPage getPage();

    void setPage(AbstractPage page);

    boolean isPageRequired();

    boolean isLatestVersionRequired();

    boolean isViewPermissionRequired();
}
