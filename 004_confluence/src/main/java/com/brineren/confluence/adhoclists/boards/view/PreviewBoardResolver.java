/*
 * Resolves boards for preview. Each container gets only its rendered description and no cards, so
 * no page search or permission check runs. The base class still walks every row and column and
 * sets move captions.
 */
package com.brineren.confluence.adhoclists.boards.view;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedContainer;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.model.Container;

public class PreviewBoardResolver extends AbstractBoardResolver implements BoardResolver {

    public PreviewBoardResolver(PermissionManager permissionManager,
            WikiStyleRenderer wikiStyleRenderer) {
        super(permissionManager, wikiStyleRenderer);
    }

    /**
     * The filter, start offset and view context are ignored here; only the container's description
     * is used.
     */
    @Override
    public ResolvedContainer getExpandedContainer(BoardViewContext viewContext, ResolvedFilter filter,
            Container container, int start) {
        ResolvedContainer resolvedContainer = new ResolvedContainer(container);
        resolvedContainer.setDescriptionHtml(renderDescription(container.getDescription()));
        return resolvedContainer;
    }

}
