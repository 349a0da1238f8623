/*
 * Declares three ways to turn a board into a string for a view context and resolved filter: a full
 * render, a preview and an embedded form.
 */
package com.brineren.confluence.adhoclists.boards;

import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;

public interface BoardRenderer {

    String render( BoardViewContext viewContext, Board board, ResolvedFilter resolvedFilter );

    String renderPreview( BoardViewContext viewContext, Board board, ResolvedFilter resolvedFilter );

    String renderEmbedded( BoardViewContext viewContext, Board board, ResolvedFilter resolvedFilter );
}
