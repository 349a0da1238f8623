// Stand-in for the host type com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys: the
// searchable properties of a user.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>("name", String.class);
    public static final Property<String> EMAIL = new Property<>("email", String.class);
    public static final Property<String> FIRST_NAME = new Property<>("firstName", String.class);
    public static final Property<String> LAST_NAME = new Property<>("lastName", String.class);
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName", String.class);
    public static final Property<Boolean> ACTIVE = new Property<>("active", Boolean.class);

    private UserTermKeys() { }
}
