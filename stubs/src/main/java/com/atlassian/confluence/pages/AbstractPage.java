// Stand-in for the host type com.atlassian.confluence.pages.AbstractPage: a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public abstract class AbstractPage extends SpaceContentEntityObject {

    public String getLinkWikiMarkup() { return "[" + getSpaceKey() + ":" + getTitle() + "]"; }

    /** Whether a page may have this title: not blank and at most 255 characters. */
    public static boolean isValidPageTitle(String title) { return title != null && !title.trim().isEmpty() && title.length() <= 255; }

    /** The current version of this page (this one, unless this is a historical version). */
    @Override
    public AbstractPage getLatestVersion() { return (AbstractPage) super.getLatestVersion(); }
}
