/*
 * Carries a board's rendered cards back to a REST client as JAXB-bound data under a boardCards
 * root. One map holds each container's cards, and the other records whether that container has
 * more cards than were sent.
 */
package com.brineren.confluence.boards.rest.model;

import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "boardCards")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoardCards {

    private Map<String, ArrayList<RenderedCard>> containerCards;
    private Map<String, Boolean> containerHasMoreCards;

    /**
     * JAXB needs this no-argument constructor to unmarshal; it leaves both maps null.
     */
    public BoardCards() {
    }

    public BoardCards(Map<String, ArrayList<RenderedCard>> containerCards, Map<String, Boolean> containerHasMoreCards) {
        this.containerCards = containerCards;
        this.containerHasMoreCards = containerHasMoreCards;
    }

    public Map<String, ArrayList<RenderedCard>> getContainerCards() {
        return containerCards;
    }

    public Map<String, Boolean> getContainerHasMoreCards() {
        return containerHasMoreCards;
    }
}
