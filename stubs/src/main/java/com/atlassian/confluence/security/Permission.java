// Stand-in for the host type com.atlassian.confluence.security.Permission: the kinds of permission PermissionManager checks.
package com.atlassian.confluence.security;

public final class Permission {
    public static final Permission VIEW = new Permission("VIEW");
    public static final Permission EDIT = new Permission("EDIT");
    public static final Permission EXPORT = new Permission("EXPORT");
    public static final Permission REMOVE = new Permission("REMOVE");
    public static final Permission SET_PERMISSIONS = new Permission("SET_PERMISSIONS");
    public static final Permission ADMINISTER = new Permission("ADMINISTER");

    private final String name;

    private Permission(String name) { this.name = name; }

    /** The permission of that name (VIEW, EDIT, EXPORT, REMOVE, SET_PERMISSIONS, ADMINISTER), or null. */
    public static Permission forName(String name) {
        for (Permission p : new Permission[] {VIEW, EDIT, EXPORT, REMOVE, SET_PERMISSIONS, ADMINISTER}) {
            if (p.name.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public String toString() { return name; }
}
