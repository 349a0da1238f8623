// Stand-in for the host type com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext: the page, space and
// user a web fragment is shown for (implemented by DefaultWebInterfaceContext).
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

public interface WebInterfaceContext {
    ConfluenceUser getCurrentUser();

    AbstractPage getPage();

    Space getSpace();

    Object getParameter(String key);

    boolean hasParameter(String key);

    Map<String, Object> toMap();
}
