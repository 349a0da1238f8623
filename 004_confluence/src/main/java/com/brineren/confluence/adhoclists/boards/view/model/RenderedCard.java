package com.brineren.confluence.adhoclists.boards.view.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Holder object for components of a card used for rendering.
 */
@XmlRootElement(name = "card")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderedCard extends ResolvedCard {

    private boolean readOnly;

    private boolean visible;

    // Not part of the JSON of a card: the content's object graph refers back to itself.
    @XmlTransient
    private ContentEntityObject contentEntityObject;

    private String bodyHtml;

    private String contentHtml;

    private String elementId;

    public RenderedCard() {
    }

    public RenderedCard(String id, String title, String url) {
        super(id, title, url);
        // The element id is built from the card id, e.g. id "42" gives "cardid-42".
        this.elementId = "cardid-" + id;
        this.visible = true;
    }

    public RenderedCard(ResolvedCard card) {
        super(card);
        // The element id comes from the hex hash code of the source card rather than its id, e.g.
        // hash 255 gives "cardid-ff".
        this.elementId = "cardid-" + Integer.toHexString(card.hashCode());
        this.visible = true;
    }

    public RenderedCard(AbstractPage page, boolean visible) {
        // The page's id, title and url path become the card's id, title and url, and the page is
        // kept as its content entity object.
        this(page.getIdAsString(), page.getTitle(), page.getUrlPath());
        this.contentEntityObject = page;
        this.visible = visible;
    }

    public RenderedCard(AbstractPage page) {
        this(page, true);
    }

    /**
     * @return true if the card is read-only.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * @return true if the card is visible.
     */
    public boolean isVisible() {
        return visible;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RenderedCard) {
            RenderedCard other = (RenderedCard)o;
            return this.getId().equals(other.getId()) &&
                    this.getTitle().equals(other.getTitle()) &&
                    this.getUrl().equals(other.getUrl()) &&
                    this.readOnly == other.readOnly;
        } else {
            return false;
        }
    }

    public ContentEntityObject getContentEntityObject() {
        return contentEntityObject;
    }

    protected void setContentEntityObject(ContentEntityObject contentEntityObject) {
        this.contentEntityObject = contentEntityObject;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    /**
     * Sets the rendered body, unless it only repeats the plain body.
     * @param bodyHtml
     */
    public void setBodyHtml(String bodyHtml) {
        // A null value is ignored and the earlier bodyHtml is kept. "<p>x</p>" is not stored when
        // the plain body is "x".
        if (bodyHtml == null || cleanHtml(bodyHtml).equals(getBody())) {
            return;
        }
        this.bodyHtml = bodyHtml;
    }

    public String getElementId() {
        return elementId;
    }

    protected void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    /**
     * Set the rendered content of any objects associated with the card.
     * @param contentHtml
     */
    public void setContentHtml(String contentHtml) {
        // Rendered content that equals the plain content once its wrapping paragraph is removed is
        // not stored, and contentHtml keeps its previous value.
        if (contentHtml != null && cleanHtml(contentHtml).equals(getContent())) { // new contenthtml equals existing content, skip this content
            return;
        }
        this.contentHtml = contentHtml;
    }

    protected String cleanHtml(String text) {
        // strip a wrapping paragraph tag
        if (text != null && text.indexOf("<p>") == 0) {
            // Only a leading "<p>" is checked. The last four characters are assumed to be "</p>"
            // and are always dropped, e.g. "<p>Hi</p>" gives "Hi".
            return text.substring(3, text.length() - 4);
        } else {
            return text;
        }
    }
}
