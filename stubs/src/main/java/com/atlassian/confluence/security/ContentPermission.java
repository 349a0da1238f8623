// Stand-in for the host type com.atlassian.confluence.security.ContentPermission: a page restriction ("View" or
// "Edit") that lets one user or one group through.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

public class ContentPermission implements Comparable<ContentPermission> {
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private String type;
    private ConfluenceUser userSubject;
    private String groupName;
    private ContentPermissionSet owningSet;

    private ContentPermission(String type, ConfluenceUser user, String groupName) {
        this.type = type;
        this.userSubject = user;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) { return new ContentPermission(type, user, null); }

    public static ContentPermission createGroupPermission(String type, String groupName) { return new ContentPermission(type, null, groupName); }

    public String getType() { return type; }
    public ConfluenceUser getUserSubject() { return userSubject; }
    public String getGroupName() { return groupName; }
    public boolean isUserPermission() { return userSubject != null; }
    public boolean isGroupPermission() { return groupName != null; }
    public ContentPermissionSet getOwningSet() { return owningSet; }
    public void setOwningSet(ContentPermissionSet owningSet) { this.owningSet = owningSet; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentPermission)) return false;
        ContentPermission p = (ContentPermission) o;
        return Objects.equals(type, p.type) && Objects.equals(userSubject, p.userSubject) && Objects.equals(groupName, p.groupName);
    }

    @Override
    public int hashCode() { return Objects.hash(type, userSubject, groupName); }

    /** Orders by type, then user name, then group name; 0 for the same restriction. */
    @Override
    public int compareTo(ContentPermission other) {
        int c = String.valueOf(type).compareTo(String.valueOf(other.type));
        if (c != 0) return c;
        c = String.valueOf(userSubject == null ? null : userSubject.getName()).compareTo(String.valueOf(other.userSubject == null ? null : other.userSubject.getName()));
        return c != 0 ? c : String.valueOf(groupName).compareTo(String.valueOf(other.groupName));
    }

    @Override
    public String toString() { return type + ":" + (userSubject != null ? "user " + userSubject.getName() : "group " + groupName); }
}
