/*
 * A serializable record of a card moving between two columns on a board. It holds the card, the
 * content object that contains the board, the source and target column keys and titles, the board
 * type, and whether to notify. All fields are set through the two constructors, and only the card
 * can be changed afterwards.
 */
package com.brineren.confluence.adhoclists.boards.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.boards.model.Board;

import java.io.Serializable;

public class CardMovedOnBoardEvent implements Serializable {

    private static final long serialVersionUID = -843475612168693962L;

    private ContentEntityObject containingObject;
    private ResolvedCard card;

    private String fromTitle;
    private String fromKey;

    private String toTitle;
    private String toKey;

    @Deprecated
    private String fromColour;
    @Deprecated
    private String toColour;

    private Board.Type type;
    private boolean notify;

    /**
     * The older constructor takes separate titles and colours; note that its argument order puts
     * the card before the containing object.
     */
    @Deprecated
    public CardMovedOnBoardEvent(ResolvedCard card, ContentEntityObject containingObject, String fromKey, String fromTitle, String fromColour, String toKey, String toTitle, String toColour, Board.Type type, boolean notify) {
        this.fromKey = fromKey;
        this.fromTitle = fromTitle;
        this.toKey = toKey;
        this.toTitle = toTitle;
        this.fromColour = fromColour;
        this.toColour = toColour;
        this.type = type;
        this.containingObject = containingObject;
        this.card = card;
        this.notify = notify;
    }

    public CardMovedOnBoardEvent(ContentEntityObject containingObject, ResolvedCard card, String fromKey, String toKey, Board.Type type, boolean notify) {
        this.containingObject = containingObject;
        this.card = card;

        this.fromTitle = fromKey;
        this.fromKey = fromKey;
        this.toTitle = toKey;
        this.toKey = toKey;

        this.type = type;
        this.notify = notify;
    }

    public ContentEntityObject getContainingObject() {
        return containingObject;
    }

    public ResolvedCard getCard() {
        return card;
    }

    /**
     * The card can be replaced after construction, unlike every other field.
     */
    public void setCard(ResolvedCard card) {
        this.card = card;
    }

    public String getFromTitle() {
        return fromTitle;
    }

    public String getToTitle() {
        return toTitle;
    }

    public String getFromKey() {
        return fromKey;
    }

    public String getToKey() {
        return toKey;
    }

    public Board.Type getType() {
        return type;
    }

    public String getFromColour() {
        return fromColour;
    }

    public String getToColour() {
        return toColour;
    }

    public boolean isNotify() {
        return notify;
    }
}
