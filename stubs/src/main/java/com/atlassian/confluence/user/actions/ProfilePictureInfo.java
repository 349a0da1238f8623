// Stand-in for the host type com.atlassian.confluence.user.actions.ProfilePictureInfo: where a user's picture is
// served (the host has only the default picture).
package com.atlassian.confluence.user.actions;

import com.atlassian.user.User;

public class ProfilePictureInfo {
    public static final String DEFAULT_PROFILE_PATH = "/images/icons/profilepics/default.svg";

    private final User user;

    public ProfilePictureInfo(User user) { this.user = user; }

    public String getDownloadPath() { return DEFAULT_PROFILE_PATH; }
    public String getUriReference() { return DEFAULT_PROFILE_PATH; }
    public boolean isDefault() { return true; }
    public String getFileName() { return "default.svg"; }
}
