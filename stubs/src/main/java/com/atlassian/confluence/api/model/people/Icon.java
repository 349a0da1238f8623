// Stand-in for the host type com.atlassian.confluence.api.model.people.Icon: a picture (path relative to the site).
package com.atlassian.confluence.api.model.people;

public class Icon {
    private final String path;

    public Icon(String path) { this.path = path; }
    public String getPath() { return path; }
}
