/*
 * Carries out card operations for label boards. Page-backed cards are moved by changing the
 * Confluence labels on the page to match the container and filter keys. The stored card order is
 * then updated through CardManager and a CardMovedOnBoardEvent is published. Text cards are
 * handled only through CardManager, and their wiki bodies are rendered to XHTML when returned.
 * Label keys are checked with BoardValidator before labels change, and an invalid key raises
 * InvalidLabelException. Every published event has type LABEL.
 */
package com.brineren.confluence.adhoclists.boards;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoclists.AbstractTableHandler;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.events.CardMovedOnBoardEvent;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.exceptions.InvalidLabelException;
import com.brineren.confluence.adhoclists.exceptions.InvalidParentException;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.Container;
import com.brineren.confluence.boards.model.LabelContainer;
import com.opensymphony.util.TextUtils;

import java.util.List;
import java.util.Map;

public class DefaultBoardHandler extends AbstractTableHandler implements BoardHandler {

    private LabelManager labelManager;
    private BoardValidator boardValidator;
    private CardManager cardManager;

    private EventPublisher eventPublisher;
    private WikiStyleRenderer wikiStyleRenderer;

    public DefaultBoardHandler( PageManager pageManager, LabelManager labelManager, BoardValidator boardValidator, CardManager cardManager, EventPublisher eventPublisher, WikiStyleRenderer wikiStyleRenderer) {
        super(pageManager);
        this.labelManager = labelManager;
        this.boardValidator = boardValidator;
        this.cardManager = cardManager;
        this.eventPublisher = eventPublisher;
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    /**
     * Moves a card (by pageId) from one container to another
     *
     * @param containingObject the object we're moving in
     * @param page     the page we're moving
     * @param from     the from container (can be empty or null)
     * @param fromFilter   the from filter (can be empty or null)
     * @param to       the to container (can be empty or null)
     * @param toFilter the to filter (can be empty or null)
     * @param nextCard   the next card in the list that we are moving this to
     * @param isNotify should we notify people
     *
     */
    @Override
    public void move( ContentEntityObject containingObject,
                      Page page,
                      String from,
                      String fromFilter,
                      String fromTitle,
                      String fromColour,
                      String to,
                      String toFilter,
                      String toTitle,
                      String toColour,
                      Card nextCard,
                      boolean isNotify) throws AdhocListsException {

        // Checking all four keys first means a bad key fails before the page's labels or the
        // stored card order are touched.
        validateLabels(from, fromFilter, to, toFilter);
        // update labels on the page based on the inputs

        moveLabels(page, from, fromFilter, to, toFilter);
        // The page card is known by page id alone, with a null body, and is placed before nextCard
        // in the target container.
        cardManager.moveCard( containingObject, new Card( page.getIdAsString(), null ), from, to, nextCard );

        // The event card has the id and title but a null URL.
        ResolvedCard card = new ResolvedCard( page.getIdAsString(), page.getTitle(), null );
        // publish the move event
        publishCardMoved( containingObject, from, fromTitle, fromColour, to, toTitle, toColour, isNotify, card );
    }

    @Override
    public void move( ContentEntityObject containingObject, String body, String from, String fromTitle, String fromColour, String to, String toTitle, String toColour, Card nextCard , boolean isNotify) throws AdhocListsException {
        // Only container keys are checked; this overload changes no page labels.
        validateLabels(from, to);

        // A text card is known by its body, with a null id.
        Card card = new Card( null, body );

        cardManager.moveCard( containingObject, card, from, to, nextCard );

        ResolvedCard resolvedCard = new ResolvedCard( card.getBody() );
        publishCardMoved(containingObject, from, fromTitle, fromColour, to, toTitle, toColour, isNotify, resolvedCard);
    }

    private void publishCardMoved( ContentEntityObject containingObject, String fromKey, String fromTitle, String fromColour, String toKey, String toTitle, String toColour, boolean isNotify, ResolvedCard card ) {
        // The type is always LABEL, whatever board the card is on.
        CardMovedOnBoardEvent event = new CardMovedOnBoardEvent( card, containingObject, fromKey, fromTitle, fromColour, toKey, toTitle,  toColour,  Board.Type.LABEL, isNotify );
        eventPublisher.publish( event );
    }

    @Override
    public void remove( ContentEntityObject containingObject, String key, Card card) throws AdhocListsException {
        // Only page-backed cards have labels; for a text card just the stored entry is removed.
        if (card.getId() != null) {
            Page page = getPage(card.getId());
            // Strips the container's labels from the page and, because the target is null, adds
            // none.
            moveLabels(page, key, null);
        }

        // Removal is passed to CardManager as a move out of key with a null target and a null next
        // card.
        cardManager.moveCard(containingObject, card, key,null, null);
    }

    @Override
    public void removeCards(ContentEntityObject ceo, Map[] data) {
        // A null array, null entries and entries without a "container" key are all skipped; the
        // value is read as a String container key.
        if (data != null) {
            for(Map containerData : data) {
                if (containerData != null && containerData.containsKey("container")) {
                    cardManager.removeCards(ceo, (String) containerData.get("container"));
                }
            }
        }
    }

    @Override
    public RenderedCard updateCard( ContentEntityObject containingObject, String key, Card card, String newbody) throws AdhocListsException {
        // An IllegalArgumentException anywhere in the try, whether from building the card or from
        // CardManager, is rethrown as AdhocListsException with the same message.
        try {
            ResolvedCard newCard = new ResolvedCard(newbody);
            // Only when the new card does not equal the stored card is the duplicate check and
            // stored update run; otherwise the card is just re-rendered.
            if (!newCard.equals(card)) {  // card must have changed then
                Cards cards = cardManager.getCards(containingObject, key);
                // card must not already exist
                if (cards.get(new Card(null, newbody)) != null) {
                    // A second card with the same body in the same container is rejected with a
                    // localized message naming the body.
                    throw new AdhocListsException(ConfluenceActionSupport.getTextStatic("adhoccanvas.exceptions.board.cardexists.msg", new Object[]{newbody}));
                }
                // update the underlying saved card
                cardManager.updateCard(containingObject, card, key, newbody);
            }
            RenderedCard renderedCard = new RenderedCard(newCard);
            // The body is rendered in the page context of the containing object.
            renderedCard.setBodyHtml(wikiStyleRenderer.convertWikiToXHtml(containingObject.toPageContext(), renderedCard.getBody()));
            return renderedCard;
        } catch (IllegalArgumentException e) {
            throw new AdhocListsException(e.getMessage());
        }
    }
    /**
     * A non-numeric id fails in parseLong, and an unknown id returns a null page. Both end in the
     * same AdhocListsException; for example "abc" and an unused "42" both give "Invalid pageId".
     */
    private Page getPage(String id) throws AdhocListsException {
        try {
            long pid = Long.parseLong(id);
            Page page = pageManager.getPage(pid);
            if (page == null) {
                throw new Exception();
            }

            return page;
        } catch (Exception e) {
            throw new AdhocListsException("Invalid pageId " + id);
        }
    }

    /**
     * from and to are comma-separated label lists, expanded by LabelContainer and checked again
     * here. All from labels are removed first, then any missing to labels are added.
     */
    private void moveLabels(Page page, String from, String to) throws AdhocListsException {
        validateLabels(from, to);
        if (TextUtils.stringSet(from)) {
            for (Label fromLabel : new LabelContainer(new Container(from)).getPageLabelList()) {
                labelManager.removeLabel(page, fromLabel);
            }
        }

        if (TextUtils.stringSet(to)) {
            List<Label> existingLabels = page.getLabels();

            for (Label toLabel : new LabelContainer(new Container(to)).getPageLabelList()) {
                // Labels the page already has are not added again.
                if (!existingLabels.contains(toLabel)) {
                    labelManager.addLabel(page, toLabel);
                }
            }
        }
    }

    private void moveLabels(Page page, String from, String fromFilter, String to, String toFilter) throws AdhocListsException {

        StringBuilder combinedFrom = new StringBuilder();
        StringBuilder combinedTo = new StringBuilder();

        if (TextUtils.stringSet(from)) {
            combinedFrom.append(from).append(",");
        }
        if (TextUtils.stringSet(to)) {
            combinedTo.append(to).append(",");
        }

        if (TextUtils.stringSet(fromFilter)) {
            combinedFrom.append(fromFilter);
        }
        if (TextUtils.stringSet(toFilter)) {
            combinedTo.append(toFilter);
        }

        moveLabels(page, combinedFrom.toString(), combinedTo.toString());
    }

    /**
     * Null keys are skipped, but an empty string still goes to the validator.
     */
    private void validateLabels(String... labels) throws InvalidLabelException {
        for (String label : labels) {
            if (label != null) {
                if (!boardValidator.isValidLabels(label)) {
                    throw new InvalidLabelException("Invalid Label ", label);
                }
            }
        }
    }

    @Override
    public RenderedCard addCard(AbstractPage page, String containerId, String toContainerTitle, String color, Card card, boolean isNotify) {
        // Unlike addPage, no labels are checked or added; the card is only stored under
        // containerId on the page.
        cardManager.addCard( page, card, containerId );

        RenderedCard renderedCard = new RenderedCard(new ResolvedCard( card.getBody() ));
        renderedCard.setBodyHtml(wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), card.getBody()));
        // The from fields are null because the card is new to the board.
        publishCardMoved(page, null, null, null, containerId, toContainerTitle, color, isNotify, renderedCard);

        return renderedCard;
    }

    @Override
    public RenderedCard addPage( com.brineren.confluence.boards.model.Board.Type type, Space currentSpace, String pageSpaceKey, String title, String wikiBody, String containerId, String filterKey, String toContainerTitle, String color, Page parent, AbstractPage containingPage, boolean isNotify ) throws AdhocListsException {
        validateLabels( containerId, filterKey );

        // An existing page is looked up by space key and title before any new page is made.
        Page page = pageManager.getPage( pageSpaceKey, title );

        ResolvedCard card;

        if( page == null ) {
            // A new page with no parent given goes under the containing page, when that is a Page.
            if( parent == null && containingPage instanceof Page ) {
                parent = (Page) containingPage;
            }

            // The new page is created in currentSpace; pageSpaceKey was used only for the lookup.
            page = createPageWikiBody( currentSpace, title, wikiBody, parent );

            addLabels( type, containerId, page );

            addLabels( type, filterKey, page );

            card = new ResolvedCard( page.getIdAsString(), page.getTitle(), page.getUrlPath() );
        } else {
            // The parent rule applies only when the found page is in the current space (keys
            // compared without case). A given parent must be among the page's ancestors, and a
            // top-level page fails.
            if( currentSpace.getKey().equalsIgnoreCase( pageSpaceKey ) ) {
                if( parent != null && ( page.getParent() == null || !page.getAncestors().contains( parent ) ) ) {
                    String message = ConfluenceActionSupport.getTextStatic( "adhoccanvas.exceptions.board.invalidparentexception.msg", new String[]{page.getTitle(), parent.getTitle()} );
                    throw new InvalidParentException( message );
                }
            }

            card = new ResolvedCard( page.getIdAsString(), page.getTitle(), page.getUrlPath() );

            addLabels( type, containerId, page );

            addLabels( type, filterKey, page );
        }

        // In both branches the card is stored on the containing page under containerId.
        cardManager.addCard( containingPage, card, containerId );

        publishCardMoved( containingPage, null, null, null, containerId, toContainerTitle, color, isNotify, card );

        return new RenderedCard( card );
    }

    /**
     * Does nothing for empty keys or non-LABEL boards. It adds every label from the key without
     * checking the page's current labels, unlike moveLabels.
     */
    private void addLabels( Board.Type type, String containerId, Page page ) {
        if( TextUtils.stringSet( containerId ) ) {
            if( type == Board.Type.LABEL ) {
                List<Label> labels = new LabelContainer( new Container( containerId ) ).getPageLabelList();

                for( Label label : labels ) {
                    labelManager.addLabel( page, label );
                }
            }
        }
    }
}
