// Stand-in for the host type com.atlassian.confluence.pages.actions.AbstractPaginatedListAction: a space action that
// shows its items page by page (startIndex from the request).
package com.atlassian.confluence.pages.actions;

import bucket.core.actions.PaginationSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

import java.util.List;

public abstract class AbstractPaginatedListAction extends AbstractSpaceAction {
    protected final PaginationSupport paginationSupport;

    /** Lists of the default page size. */
    public AbstractPaginatedListAction() {
        this(20);
    }

    public AbstractPaginatedListAction(int itemsPerPage) {
        this.paginationSupport = new PaginationSupport(itemsPerPage);
    }

    public abstract List getItems();

    @Override
    public String execute() throws Exception {
        paginationSupport.setItems(getItems());
        return SUCCESS;
    }

    public void setStartIndex(int startIndex) { paginationSupport.setStartIndex(startIndex); }

    public PaginationSupport getPaginationSupport() { return paginationSupport; }

    /** The space must exist and the user may view it. */
    @Override
    public boolean isPermitted() {
        return getSpace() != null && permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getSpace());
    }
}
