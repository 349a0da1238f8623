/*
 * Models one box of a board as a JAXB element read and written by field, so the serialised names
 * are the field names. Key, caption and style are set through the chained constructors, while
 * icon, description and cards are set only through setters. Equality and hash code cover all six
 * fields, but toString shows only key, caption and style.
 */
package com.brineren.confluence.boards.model;

import com.brineren.confluence.adhoclists.model.Styles;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A container (a box of cards) of a board. Its key is a comma-separated list of labels (an entry
 * "@user" stands for that user's personal label); cards holds the bodies of the cards written in
 * the board markup.
 */
@XmlRootElement(name = "container")
@XmlAccessorType(XmlAccessType.FIELD)
public class Container {

    private String key;
    private String caption;
    private String style;
    private String icon;
    private String description;
    /**
     * Card bodies in board order. No constructor fills this, so it stays null until setCards is
     * called.
     */
    private List<String> cards;

    public Container() {
    }

    public Container(String key) {
        this.key = key;
    }

    public Container(String key, String caption) {
        this(key);
        this.caption = caption;
    }

    public Container(String key, String caption, String style) {
        this(key, caption);
        this.style = style;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * The style with its contrast class, e.g. "s014 contrast_dark".
     */
    public String getCompositeStyle() {
        // Derived from the stored style on every call, so it follows setStyle without keeping any
        // extra state.
        return Styles.getCompositeStyle(style);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getCards() {
        return cards;
    }

    public void setCards(List<String> cards) {
        this.cards = cards;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain Container, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Container other = (Container) o;
        return Objects.equals(key, other.key) && Objects.equals(caption, other.caption)
                && Objects.equals(style, other.style) && Objects.equals(icon, other.icon)
                && Objects.equals(description, other.description) && Objects.equals(cards, other.cards);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal containers hash alike. Mutating
        // the cards list changes the hash of a container already stored in a hash set.
        return Objects.hash(key, caption, style, icon, description, cards);
    }

    @Override
    public String toString() {
        return "Container [key=" + key + ", caption=" + caption + ", style=" + style + "]";
    }
}
