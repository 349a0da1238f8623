// Stand-in for the host type com.atlassian.confluence.api.model.people.Person: a user as the API shows it.
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

public abstract class Person {
    private final Icon profilePicture;
    private final String displayName;

    protected Person(Icon profilePicture, String displayName) {
        this.profilePicture = profilePicture;
        this.displayName = displayName;
    }
    public Icon getProfilePicture() { return profilePicture; }
    public String getDisplayName() { return displayName; }
    public abstract Optional<String> optionalUsername();
    public abstract Optional<UserKey> optionalUserKey();
}
