// Stand-in for the host type com.atlassian.confluence.api.model.content.ContentRepresentation: the format of a body.
package com.atlassian.confluence.api.model.content;

public enum ContentRepresentation {
    STORAGE, VIEW, EDITOR, WIKI, PLAIN
}
