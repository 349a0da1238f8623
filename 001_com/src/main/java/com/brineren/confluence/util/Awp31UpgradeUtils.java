/*
 * Reads a comma-style list of page ids kept in global Bandana settings under the workflows key and
 * turns it into Confluence pages. The constructor stores the Bandana and page managers, and
 * getLegacyWorkflowPages splits the stored string, parses each entry as a page id and looks that
 * page up.
 */
package com.brineren.confluence.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.util.MiscUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Awp31UpgradeUtils
{
    public static final String WORKFLOWS_KEY = "com.brineren.workflows";

    private BandanaManager bandanaManager;
    private PageManager pageManager;

    public Awp31UpgradeUtils(BandanaManager bandanaManager, PageManager pageManager)
    {
        this.bandanaManager = bandanaManager;
        this.pageManager = pageManager;
    }

    public List<Page> getLegacyWorkflowPages()
    {
        String[] ids = MiscUtils.splitAndTrim((String) bandanaManager.getValue(new ConfluenceBandanaContext(), WORKFLOWS_KEY));
        if (ids.length == 0)
            return Collections.emptyList();
        List<Page> pages = new ArrayList<Page>(ids.length);
        // Entries that fail to parse are dropped by the empty catch, and ids with no matching page
        // are skipped, so the result can be shorter than the id list and keeps the stored order.
        for (String id : ids)
        {
            try
            {
                Page page = pageManager.getPage(Long.parseLong(id));
                if (page != null)
                {
                    pages.add(page);
                }
            }
            catch (NumberFormatException e)
            {
                //bad data in the list
            }
        }
        return pages;
    }
}
