// Stand-in for the host type com.atlassian.user.impl.DefaultGroup: a group known by its name.
package com.atlassian.user.impl;

import com.atlassian.user.Group;

public class DefaultGroup implements Group {
    private final String name;

    public DefaultGroup(String name) { this.name = name; }

    @Override
    public String getName() { return name; }

    @Override
    public boolean equals(Object o) { return o instanceof Group && name.equals(((Group) o).getName()); }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
