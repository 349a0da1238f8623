// Stand-in for the host type com.atlassian.applinks.api.EntityLink: a link from a local entity (a space) to an
// entity of a linked application (a remote space), with the remote key and name.
package com.atlassian.applinks.api;

public class EntityLink {
    private final String key;
    private final String name;
    private final ApplicationLink applicationLink;

    public EntityLink(String key, String name, ApplicationLink applicationLink) {
        this.key = key;
        this.name = name;
        this.applicationLink = applicationLink;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }
}
