// Stand-in for the host type com.atlassian.confluence.user.actions.AbstractUserProfileAction: base of the tabs of a
// user's profile; the user is the one named by the "username" parameter, else the current user.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
    private String username;
    protected com.atlassian.renderer.WikiStyleRenderer wikiStyleRenderer;

    public void setWikiStyleRenderer(com.atlassian.renderer.WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public ConfluenceUser getUser() {
        if (username != null && userAccessor != null) {
            return userAccessor.getUserByName(username);
        }
        return getAuthenticatedUser();
    }
}
