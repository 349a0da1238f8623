/*
 * A card as carried by the REST layer: the inherited id and body plus the key of the container it
 * belongs to, bound by JAXB under a card root.
 */
package com.brineren.confluence.boards.rest.model;

import com.brineren.confluence.adhoclists.cards.model.Card;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "card")
@XmlAccessorType(XmlAccessType.FIELD)
public class NewCard extends Card {

    private String containerId;

    public NewCard() {
    }

    public NewCard(String id, String body, String containerId) {
        super(id, body);
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }
}
