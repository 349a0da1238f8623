/*
 * Per-render state for one list view. It holds the paging window (start and count), the sort
 * order, and flags for space view, page export, checklist mode and whether more rows remain. The
 * space key goes to TableViewContext. Callers set the flags after construction, and
 * isUserCanAddPages combines two of them.
 */
package com.brineren.confluence.adhoclists.lists.model;

import com.brineren.confluence.adhoclists.model.SortAware;
import com.brineren.confluence.adhoclists.model.SortType;
import com.brineren.confluence.adhoclists.model.TableViewContext;

public class ChecklistViewContext extends TableViewContext implements SortAware
{
    private int start;
    private int count;
    private boolean userCanAddPages;
    private SortType sortType;
    private boolean spaceView;
    /**
     * The explicit false matches the boolean default, so a new context is not in export mode.
     */
    private boolean pageExport = false;
    private boolean checklist;
    /**
     * This flag is set by the caller after rows are fetched; the class never computes it.
     */
    private boolean hasMore;

    public boolean isChecklist()
    {
        return checklist;
    }

    public void setChecklist(boolean checklist)
    {
        this.checklist = checklist;
    }

    /**
     * The space key is handed to the superclass. start is the first row offset and count is the
     * page size.
     */
    public ChecklistViewContext(String spaceKey, int start, int count)
    {
        super(spaceKey);
        this.start = start;
        this.count = count;
    }

    @Override
    public SortType getSortType()
    {
        return sortType;
    }

    @Override
    public void setSortType(SortType sortType)
    {
        this.sortType = sortType;
    }

    public int getStart()
    {
        return start;
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public boolean isUserCanAddPages()
    {
        // Checklist mode overrides the permission flag. Whenever checklist is true this returns
        // false, whatever was passed to setUserCanAddPages.
        return !checklist && userCanAddPages;
    }

    public void setUserCanAddPages(boolean userCanAddPages)
    {
        this.userCanAddPages = userCanAddPages;
    }

    public boolean isSpaceView()
    {
        return spaceView;
    }

    public void setSpaceView(boolean spaceView)
    {
        this.spaceView = spaceView;
    }

    public boolean isPageExport()
    {
        return pageExport;
    }

    public void setPageExport(boolean pageExport)
    {
        this.pageExport = pageExport;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
