/*
 * Contract for producing the display form of a board, or of one container, under a view context
 * and filter. The start offset lets a single container be paged without resolving the whole board
 * again.
 */
package com.brineren.confluence.adhoclists.boards.view;

import com.brineren.confluence.adhoclists.boards.view.model.ResolvedBoard;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedContainer;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.model.Container;

public interface BoardResolver {

    public ResolvedBoard resolveBoard(BoardViewContext viewContext, ResolvedFilter filter, Board board);

    public ResolvedContainer getExpandedContainer(BoardViewContext viewContext, ResolvedFilter filter, Container container, int start);

}
