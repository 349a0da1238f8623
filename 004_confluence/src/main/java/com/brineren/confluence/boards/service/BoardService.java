/*
 * Operations that the REST layer and the export code run against a page. They cover adding,
 * updating, deleting, converting and moving plain and page cards, clearing a board, loading cards
 * per container, listing page templates and searching pages. Cards travel as NewCard, which
 * carries the container key.
 */
package com.brineren.confluence.boards.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.rest.model.BoardCards;
import com.brineren.confluence.boards.rest.model.NewCard;
import com.brineren.confluence.boards.rest.model.PageBasicInfo;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface BoardService {

    public static final String GLOBAL_TEMPLATES_KEY = "globalTemplates";
    public static final String SPACE_TEMPLATES_KEY = "spaceTemplates";

    RenderedCard addPlainCardToBoard(AbstractPage page, NewCard card);

    /**
     * Batch form used by BoardExportServiceImpl.importMarkupCards, called once for each container
     * that has new markup cards.
     */
    void addPlainCardsToBoard(AbstractPage page, NewCard[] newCards);

    RenderedCard updatePlainCards(AbstractPage page, NewCard[] updateCards);
    
    void deletePlainCardFromBoard(AbstractPage page, NewCard card);

    void clearBoard(AbstractPage page, Board board);

    RenderedCard addPageCardToBoard(AbstractPage page, NewCard card, @Nullable Long templateId);

    void deletePageCardFromBoard(AbstractPage page, NewCard card);

    RenderedCard convertPlainCardToPageCard(AbstractPage page, NewCard card, @Nullable Long templateId);

    /**
     * targetCard may be null. notify is passed on to the card-moved event.
     */
    void moveCard(AbstractPage page, NewCard movedCard, @Nullable NewCard targetCard, boolean notify);

    /**
     * Inputs match CardsRequest: container ids may be null, and startIndex sets where loading
     * begins. The result carries the per-container cards and has-more flags of BoardCards.
     */
    BoardCards resolveBoardCards(AbstractPage page, Board board, @Nullable String[] containerIds, int startIndex);

    Map<String, List<PageBasicInfo>> getAvailablePageTemplates(Space space);

    /**
     * Takes an unresolved Filter and the host page, unlike BoardCqlSearchService, which needs a
     * ResolvedFilter.
     */
    List<PageBasicInfo> searchPagesByTitleAndFilter(AbstractPage page, String searchText, Filter filter, boolean searchAllSpaces);
}
