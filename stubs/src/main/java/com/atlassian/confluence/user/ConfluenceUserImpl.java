// Stand-in for the host type com.atlassian.confluence.user.ConfluenceUserImpl: a user; the key is derived from the
// name unless the site data gives one.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.io.Serializable;

public class ConfluenceUserImpl implements ConfluenceUser, Serializable {
    private String name;
    private String fullName;
    private String email;
    private UserKey key;

    public ConfluenceUserImpl() { }

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.key = name == null ? null : new UserKey("key-" + name.toLowerCase());
    }

    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    @Override public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    @Override public UserKey getKey() { return key; }
    public void setKey(UserKey key) { this.key = key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && key != null && key.equals(((ConfluenceUser) o).getKey());
    }

    @Override
    public int hashCode() { return key == null ? 0 : key.hashCode(); }

    @Override
    public String toString() { return name; }
}
