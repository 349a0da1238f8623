// Stand-in for the host type com.atlassian.confluence.core.PersistentDecorator: a decorator template stored
// for a space (or globally when the space key is null), by decorator name.
package com.atlassian.confluence.core;

public class PersistentDecorator {
    private String spaceKey;
    private String name;
    private String body;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
