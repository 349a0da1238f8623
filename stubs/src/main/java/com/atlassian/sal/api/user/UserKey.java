// Stand-in for the host type com.atlassian.sal.api.user.UserKey: the lasting key of a user.
package com.atlassian.sal.api.user;

import java.io.Serializable;

public final class UserKey implements Serializable {
    private final String userKey;

    public UserKey(String userKey) {
        if (userKey == null) throw new IllegalArgumentException("userKey must not be null");
        this.userKey = userKey;
    }

    public String getStringValue() { return userKey; }

    @Override
    public String toString() { return userKey; }

    @Override
    public boolean equals(Object o) { return o instanceof UserKey && userKey.equals(((UserKey) o).userKey); }

    @Override
    public int hashCode() { return userKey.hashCode(); }
}
