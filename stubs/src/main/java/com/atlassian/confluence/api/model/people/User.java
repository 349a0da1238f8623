// Stand-in for the host type com.atlassian.confluence.api.model.people.User: a known user as the API shows it.
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

public class User extends Person {
    private final String username;
    private final UserKey userKey;

    public User(Icon profilePicture, String username, String displayName, UserKey userKey) {
        super(profilePicture, displayName);
        this.username = username;
        this.userKey = userKey;
    }
    public String getUsername() { return username; }
    public UserKey getUserKey() { return userKey; }
    @Override public Optional<String> optionalUsername() { return Optional.ofNullable(username); }
    @Override public Optional<UserKey> optionalUserKey() { return Optional.ofNullable(userKey); }
}
