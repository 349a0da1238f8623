// Stand-in for the host type com.atlassian.confluence.pages.Draft: an unsaved page or blog post of a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {
    private String draftSpaceKey;

    public String getType() {
        return "draft";
    }

    public String getUrlPath() {
        return "/pages/resumedraft.action?draftId=" + getId();
    }

    public String getDraftSpaceKey() {
        return draftSpaceKey;
    }

}
