// Stand-in for the host type com.atlassian.confluence.security.SpacePermission: one permission type in one space,
// granted to a group or a user (neither: to everyone logged in).
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class SpacePermission {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
    public static final String EDITBLOG_PERMISSION = "EDITBLOG";
    public static final String COMMENT_PERMISSION = "COMMENT";
    public static final String CREATE_ATTACHMENT_PERMISSION = "CREATEATTACHMENT";
    public static final String REMOVE_ATTACHMENT_PERMISSION = "REMOVEATTACHMENT";
    public static final String REMOVE_PAGE_PERMISSION = "REMOVEPAGE";
    public static final String REMOVE_BLOG_PERMISSION = "REMOVEBLOG";
    public static final String SET_PAGE_PERMISSIONS_PERMISSION = "SETPAGEPERMISSIONS";
    public static final String EXPORT_SPACE_PERMISSION = "EXPORTSPACE";
    public static final String ADMINISTER_SPACE_PERMISSION = "SETSPACEPERMISSIONS";

    private final String type;
    private final Space space;
    private final String group;
    private final ConfluenceUser userSubject;

    public SpacePermission(String type, Space space, String group, ConfluenceUser userSubject) {
        this.type = type;
        this.space = space;
        this.group = group;
        this.userSubject = userSubject;
    }

    public static SpacePermission createGroupSpacePermission(String type, Space space, String group) { return new SpacePermission(type, space, group, null); }

    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) { return new SpacePermission(type, space, null, user); }

    public String getType() { return type; }
    public Space getSpace() { return space; }
    public String getGroup() { return group; }
    public ConfluenceUser getUserSubject() { return userSubject; }
    public boolean isGroupPermission() { return group != null; }
    public boolean isUserPermission() { return userSubject != null; }
}
