package com.brineren.confluence.boards.renderer;

import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;

/**
 * Turns a board and its resolved filter into markup. renderPreview gives a static preview, and
 * renderEmbedded gives the board as it appears inside exported content.
 */
public interface BoardExportRenderer
{
    /**
     * Renders the preview of the given board
     * @param viewContext the {@link BoardViewContext}
     * @param board the {@link Board}
     * @param filter the resolved filter of the board
     * @return a String that contains the rendered preview
     */
    public String renderPreview(BoardViewContext viewContext, Board board, ResolvedFilter filter);

    /**
     * Renders the given board in the exported content
     * @param viewContext the {@link BoardViewContext}
     * @param board the {@link Board}
     * @param filter the resolved filter of the board
     * @return a String that contains the rendered board
     */
    public String renderEmbedded(BoardViewContext viewContext, Board board, ResolvedFilter filter);

}
