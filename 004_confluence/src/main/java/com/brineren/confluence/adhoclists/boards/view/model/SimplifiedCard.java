package com.brineren.confluence.adhoclists.boards.view.model;

/**
 * Render an existing RenderedCard in a simplified format.
 */
public class SimplifiedCard extends RenderedCard {

    public SimplifiedCard(RenderedCard card) {
        // The ResolvedCard constructor sets a hash-based element id and visible=true. The lines
        // below replace both with the source card's values.
        super(card);
        this.setVisible(card.isVisible());
        this.setContentEntityObject(card.getContentEntityObject());
        this.setElementId(card.getElementId());
        // keep a plain title only when it differs from the body
        if (card.getTitle() != null && !card.getTitle().isEmpty() && !card.getTitle().equals(card.getBody())) {
            this.setTitle(cleanHtml(card.getTitle()));
        } else {
            this.setTitle(null);
        }

        // without a body, use the title as the body
        if (this.getBody() == null) {
            this.setBody(card.getTitle());
            this.setTitle(null);
        }
    }
}
