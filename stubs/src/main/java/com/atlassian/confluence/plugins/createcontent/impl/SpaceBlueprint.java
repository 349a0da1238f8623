// Stand-in for the host type com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint: a space blueprint
// and its category.
package com.atlassian.confluence.plugins.createcontent.impl;

public class SpaceBlueprint {
    private final String moduleCompleteKey;
    private final String category;

    public SpaceBlueprint(String moduleCompleteKey, String category) {
        this.moduleCompleteKey = moduleCompleteKey;
        this.category = category;
    }

    public String getCategory() { return category; }
}
