package com.brineren.confluence.adhoclists.cards.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * A card of a board container as it is stored: linked to a page (id) or a text card (body, wiki
 * markup). Stored as JSON {"id","body"}; two cards are the same card when their ids match, or,
 * when neither has an id, their bodies.
 */
@XmlRootElement(name = "card")
@XmlAccessorType(XmlAccessType.FIELD)
public class Card {

    private String id;
    private String body;

    public Card() {
    }

    /**
     * @throws IllegalArgumentException for a card with neither id nor body
     */
    public Card(String id, String body) {
        this.id = id;
        this.body = body;
        validate();
    }

    public Card(Card card) {
        this(card.getId(), card.getBody());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @throws IllegalArgumentException for a card with neither id nor body
     */
    public void validate() {
        if (StringUtils.isBlank(id) && StringUtils.isBlank(body)) {
            throw new IllegalArgumentException("A card needs an id or a body");
        }
    }

    /**
     * The title a page made from this card gets: the first non-blank line of the body, trimmed.
     */
    public String makeTitle() {
        return titleOf(body);
    }

    protected static String titleOf(String body) {
        if (body == null) {
            return null;
        }
        for (String line : body.split("\\r?\\n")) {
            if (StringUtils.isNotBlank(line)) {
                return line.trim();
            }
        }
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Card)) {
            return false;
        }
        Card other = (Card) o;
        if (id != null || other.id != null) {
            return Objects.equals(id, other.id);
        }
        return Objects.equals(body, other.body);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : Objects.hashCode(body);
    }

    @Override
    public String toString() {
        return "Card [id=" + id + ", body=" + body + "]";
    }
}
