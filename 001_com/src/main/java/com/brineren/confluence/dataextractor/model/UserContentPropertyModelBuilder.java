/*
 * Fluent builder for UserContentPropertyModel: each with method stores one value and returns the
 * same builder, and build passes all five values to the full constructor.
 */
package com.brineren.confluence.dataextractor.model;

public class UserContentPropertyModelBuilder {
    private String userName;
    private String displayName;
    private String path;
    private String userKey;
    /**
     * Any field left unset stays null, and showAsLink stays false.
     */
    private boolean showAsLink;

    public UserContentPropertyModelBuilder withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public UserContentPropertyModelBuilder withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public UserContentPropertyModelBuilder withPath(String path) {
        this.path = path;
        return this;
    }

    public UserContentPropertyModelBuilder withUserKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    public UserContentPropertyModelBuilder withShowAsLink(boolean showAsLink) {
        this.showAsLink = showAsLink;
        return this;
    }


    /**
     * Each call makes a new model from the current values, so one builder can produce several. A
     * null path still yields a non-null profile picture object.
     */
    public UserContentPropertyModel build() {
        return new UserContentPropertyModel(userName, displayName, path, userKey, showAsLink);
    }

}
