// Stand-in for the host type com.atlassian.confluence.spaces.SpaceDescription: the content that holds a space's
// description (and, as any content, its properties, labels and attachments).
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class SpaceDescription extends SpaceContentEntityObject {
    @Override
    public String getType() { return "spacedesc"; }

    @Override
    public String getUrlPath() { return getSpace() == null ? null : getSpace().getUrlPath(); }

    @Override
    public String getTitle() { return getSpace() == null ? null : getSpace().getName(); }
}
