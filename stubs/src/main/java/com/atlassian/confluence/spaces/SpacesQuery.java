// Stand-in for the host type com.atlassian.confluence.spaces.SpacesQuery: which spaces SpaceManager.getSpaces lists
// (by type, and those where a user holds a space permission).
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

public class SpacesQuery {
    private final SpaceType spaceType;
    private final User user;
    private final String permissionType;

    private SpacesQuery(Builder builder) {
        this.spaceType = builder.spaceType;
        this.user = builder.user;
        this.permissionType = builder.permissionType;
    }

    public static Builder newQuery() { return new Builder(); }

    public SpaceType getSpaceType() { return spaceType; }

    public User getUser() { return user; }

    public String getPermissionType() { return permissionType; }

    public static class Builder {
        private SpaceType spaceType;
        private User user;
        private String permissionType;

        public Builder withSpaceType(SpaceType spaceType) { this.spaceType = spaceType; return this; }

        public Builder forUser(User user) { this.user = user; return this; }

        public Builder withPermission(String permissionType) { this.permissionType = permissionType; return this; }

        public SpacesQuery build() { return new SpacesQuery(this); }
    }
}
