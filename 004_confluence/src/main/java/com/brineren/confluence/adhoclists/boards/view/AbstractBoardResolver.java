/*
 * Turns a stored board into its display form by walking rows, then columns, then containers, and
 * handing each container to the subclass's getExpandedContainer at offset zero. The base class
 * also holds the permission manager and wiki renderer that subclasses share. It provides
 * view-permission and administrator checks and a description renderer built on them. Move captions
 * are set once, after every container of every row has been resolved.
 */
package com.brineren.confluence.adhoclists.boards.view;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.util.profiling.UtilTimerStack;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedBoard;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.model.Container;
import com.opensymphony.util.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBoardResolver implements BoardResolver {

    private static final Logger log = LoggerFactory.getLogger(AbstractBoardResolver.class);

    protected PermissionManager permissionManager;
    protected WikiStyleRenderer wikiStyleRenderer;

    public AbstractBoardResolver(PermissionManager permissionManager,
            WikiStyleRenderer wikiStyleRenderer) {
        super();
        this.permissionManager = permissionManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @Override
    public ResolvedBoard resolveBoard(BoardViewContext viewContext, ResolvedFilter filter, Board board) {
        // The timer is pushed here and popped in the finally block, so the profiling stack stays
        // balanced even when resolving a container throws.
        UtilTimerStack.push("AbstractBoardResolver.resolveBoard()");
        try {
            ResolvedBoard resolvedBoard = new ResolvedBoard(board);
            // A board with null rows gives an empty resolved board, which still passes through
            // setMoveCaptions.
            if (board.getRows() != null) {
                for (Board.Row row: board.getRows()) {
                    ResolvedBoard.Row resolvedRow = resolvedBoard.addRow(row.getHeader(), row.getFooter());
                    for (Board.Column column: row.getColumns()) {
                        ResolvedBoard.Column resolvedColumn = resolvedRow.addColumn(column.getHeader(),
                                column.getFooter());
                        for (Container container: column.getContainers()) {
                            // Offset zero asks each container for its first page of cards; later
                            // pages are fetched through getExpandedContainer with a higher start.
                            resolvedColumn.add(getExpandedContainer(viewContext, filter, container, 0));
                        }
                    }
                }
            }
            resolvedBoard.setMoveCaptions();
            return resolvedBoard;
        } finally {
            UtilTimerStack.pop("AbstractBoardResolver.resolveBoard()");
        }
    }

    protected boolean canView(ConfluenceUser user, ContentEntityObject ceo) {
        return permissionManager.hasPermission(user, Permission.VIEW, ceo);
    }

    protected boolean isAdmin(ConfluenceUser user) {
        return permissionManager.isConfluenceAdministrator(user);
    }

    protected String renderDescription(String description) {
        // A null or empty description yields null instead of an empty rendering.
        if (!TextUtils.stringSet(description)) {
            return null;
        }

        try {
            // The wiki text is rendered against the context of a new, unsaved Page, so it is not
            // tied to the board's own page.
            return wikiStyleRenderer.convertWikiToXHtml(new Page().toPageContext(), description);
        } catch (Exception e) {
            log.error(e.getMessage());
            // If rendering fails, the error message is logged and the raw wiki text is shown
            // instead.
            return description;
        }
    }

}
