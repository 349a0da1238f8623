// Stand-in for the host type com.atlassian.confluence.core.ConfluenceEntityObject: an entity with creator and last modifier.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;

public class ConfluenceEntityObject extends EntityObject {
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;

    public ConfluenceUser getCreator() { return creator; }
    public void setCreator(ConfluenceUser creator) { this.creator = creator; }
    public ConfluenceUser getLastModifier() { return lastModifier; }
    public void setLastModifier(ConfluenceUser lastModifier) { this.lastModifier = lastModifier; }
    public String getCreatorName() { return creator == null ? null : creator.getName(); }
    public String getLastModifierName() { return lastModifier == null ? null : lastModifier.getName(); }
}
