/*
 * Checklist handler whose behaviour comes entirely from AbstractTableHandler, which receives the
 * PageManager.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.adhoclists.AbstractTableHandler;

public class DefaultChecklistHandler extends AbstractTableHandler
        implements ChecklistHandler {

    public DefaultChecklistHandler(PageManager pageManager) {
        super(pageManager);
    }
}
