// Stand-in for the host type com.atlassian.confluence.spaces.actions.SpaceAware: an action that works on a space;
// the host sets the space named by the request's "key" or "spaceKey" parameter.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware {
    void setSpace(Space space);

    Space getSpace();

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
