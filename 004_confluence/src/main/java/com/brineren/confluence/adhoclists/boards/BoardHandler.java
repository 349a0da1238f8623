/*
 * Declares board card operations on top of TableHandler: moving page-backed or text cards between
 * containers, adding pages or cards, removing cards and updating a card's body. Most operations
 * take the content object that holds the board, and several take a flag that controls
 * notification.
 */
package com.brineren.confluence.adhoclists.boards;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.TableHandler;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.boards.model.Board;

import java.util.Map;

public interface BoardHandler extends TableHandler {

    /**
     * Page-backed move: it carries filter keys for both ends as well as container keys, titles and
     * colours, and places the card before nextCard.
     */
    void move( ContentEntityObject containingObject, Page page, String from, String fromFilter, String fromTitle, String fromColour, String to, String toFilter, String toTitle, String toColour, Card nextCard, boolean isNotify) throws AdhocListsException;

    /**
     * Text-card move: the card is given by its body, and no filter keys are passed.
     */
    void move( ContentEntityObject containingObject, String body, String from, String fromTitle, String fromColour, String to, String toTitle, String toColour, Card nextCard, boolean isNotify) throws AdhocListsException;

    /**
     * Adds a page as a card, so it needs space, title, wiki body and parent to find or create the
     * page.
     */
    RenderedCard addPage( Board.Type type, Space currentSpace, String pageSpaceKey, String title, String wikiBody, String containerId, String filterKey, String toContainerTitle, String color, com.atlassian.confluence.pages.Page parent, AbstractPage containingPage, boolean isNotify) throws AdhocListsException;

    RenderedCard addCard( AbstractPage page, String containerId, String toContainerTitle, String color, Card card, boolean isNotify);

    void remove( ContentEntityObject containingObject, String key, Card card ) throws AdhocListsException;

    void removeCards( ContentEntityObject ceo, Map[] data );

    /**
     * Replaces the body of an existing card in the container given by key.
     */
    RenderedCard updateCard( ContentEntityObject containingObject, String key, Card card, String newbody ) throws AdhocListsException;
}
