package com.brineren.confluence.adhoclists.cards.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A card ready to be shown: a page card (id, title, url of the page) or a text card, whose title
 * is the first line of its body and whose content is the rest.
 */
@XmlRootElement(name = "card")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResolvedCard extends Card {

    private String title;
    private String url;
    private String content;

    public ResolvedCard() {
    }

    /** A text card. */
    public ResolvedCard(String body) {
        super(null, body);
        this.title = makeTitle();
        String rest = body.trim();
        int eol = rest.indexOf('\n');
        this.content = eol < 0 ? "" : rest.substring(eol + 1).trim();
    }

    /** A page card. */
    public ResolvedCard(String id, String title, String url) {
        super(id, null);
        this.title = title;
        this.url = url;
    }

    public ResolvedCard(ResolvedCard card) {
        setId(card.getId());
        setBody(card.getBody());
        this.title = card.title;
        this.url = card.url;
        this.content = card.content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    /**
     * The stored form: a page card keeps only its id, a text card only its body.
     */
    public Card toCard() {
        return getId() != null ? new Card(getId(), null) : new Card(null, getBody());
    }

    @Override
    public String toString() {
        return "ResolvedCard [id=" + getId() + ", title=" + title + ", url=" + url + ", body=" + getBody() + "]";
    }

    /**
     * Id and title of a content entity, for views that need no more of it.
     */
    public static class Content {
        private long id;
        private String title;

        public void setId(long id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
