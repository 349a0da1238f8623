// Stand-in for the host type com.atlassian.confluence.user.PersonalInformation: the content that holds a user's
// profile (its attachments hold the profile picture).
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;

public class PersonalInformation extends ContentEntityObject {
    private ConfluenceUser user;

    public PersonalInformation(ConfluenceUser user) {
        this.user = user;
        setTitle(user.getFullName());
    }

    public ConfluenceUser getUser() { return user; }

    public String getUsername() { return user == null ? null : user.getName(); }

    public String getType() { return "userinfo"; }

    public String getUrlPath() { return "/display/~" + getUsername(); }
}
