/*
 * Contract for creating a page in a space from either wiki markup or prepared body content,
 * optionally under a parent, failing with AdhocListsException.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

public interface TableHandler {

    Page createPageWikiBody(Space space, String pageName, String wikiBody, Page parent) throws AdhocListsException;
    
    Page createPage(Space space, String pageName, BodyContent content, Page parent) throws AdhocListsException;

}
