// Stand-in for the host type com.atlassian.confluence.pages.PageUpdateTrigger: what caused a page update.
package com.atlassian.confluence.pages;

public enum PageUpdateTrigger {
    EDIT_PAGE, PAGE_RENAME, LINK_REFACTORING, REVERT, VIEW_PAGE, DISCARD, SPACE_CREATE, PERSONAL_SPACE_CREATE, UNKNOWN
}
