// Stand-in for the host type com.atlassian.confluence.spaces.actions.AbstractSpaceAction: base of the actions of a
// space (request parameter "key"); the space is loaded from the space manager.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractSpaceAction extends ConfluenceActionSupport implements SpaceAware {
    protected String key;
    protected Space space;
    protected com.atlassian.confluence.security.SpacePermissionManager spacePermissionManager;

    public void setSpacePermissionManager(com.atlassian.confluence.security.SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        this.space = key != null && spaceManager != null ? spaceManager.getSpace(key) : null;
    }

    public String getSpaceKey() {
        return space != null ? space.getKey() : key;
    }

    public Space getSpace() {
        if (space == null && key != null && spaceManager != null) {
            space = spaceManager.getSpace(key);
        }
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
        this.key = space == null ? null : space.getKey();
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public Helper getHelper() {
        return new Helper();
    }

    /** What the action's views ask about the space. */
    public class Helper implements com.atlassian.confluence.themes.ThemeHelper {
        @Override
        public String renderConfluenceMacro(String wikiMarkup) {
            return AbstractSpaceAction.super.getHelper().renderConfluenceMacro(wikiMarkup);
        }

        public String getSpaceKey() {
            return AbstractSpaceAction.this.getSpaceKey();
        }

        public Space getSpace() {
            return AbstractSpaceAction.this.getSpace();
        }
    }

    @Override
    public com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext getWebInterfaceContext() {
        com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext context =
                com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext.copyOf(super.getWebInterfaceContext());
        context.setSpace(getSpace());
        return context;
    }
}
