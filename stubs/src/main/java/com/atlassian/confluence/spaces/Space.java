// Stand-in for the host type com.atlassian.confluence.spaces.Space: a space with key, name, description and home page.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;

public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private SpaceDescription description = new SpaceDescription();
    private Page homePage;
    private SpaceType spaceType = SpaceType.GLOBAL;
    private SpaceStatus spaceStatus = SpaceStatus.CURRENT;


    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayTitle() { return name; }
    public Space() { description.setSpace(this); }
    public Space(String key) { this.key = key; description.setSpace(this); }
    /** The description content (its body is the description text). */
    public SpaceDescription getDescription() { return description; }
    public void setDescription(SpaceDescription description) { this.description = description; }
    public void setDescription(String description) { this.description.setBodyAsString(description); }
    public Page getHomePage() { return homePage; }
    public void setHomePage(Page homePage) { this.homePage = homePage; }
    public SpaceType getSpaceType() { return spaceType; }
    public void setSpaceType(SpaceType spaceType) { this.spaceType = spaceType; }
    public boolean isPersonal() { return spaceType == SpaceType.PERSONAL; }
    public boolean isGlobal() { return spaceType == SpaceType.GLOBAL; }
    public SpaceStatus getSpaceStatus() { return spaceStatus; }
    public void setSpaceStatus(SpaceStatus spaceStatus) { this.spaceStatus = spaceStatus; }
    public boolean isArchived() { return spaceStatus == SpaceStatus.ARCHIVED; }
    public String getUrlPath() { return "/display/" + key; }
    /** The space's browse page (its overview). */
    public String getBrowseUrlPath() { return "/spaces/viewspace.action?key=" + key; }

    @Override
    public String toString() { return "space " + key; }
}
