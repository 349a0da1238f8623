/*
 * Request body, bound by JAXB under cardsRequest, naming the board markup, the containers whose
 * cards are wanted and the index to start loading from.
 */
package com.brineren.confluence.boards.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cardsRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class CardsRequest implements Serializable {

    private String boardMarkup;
    private String[] containerIds;
    private int startIndex;

    public CardsRequest() {
    }

    public CardsRequest(String boardMarkup, String[] containerIds, int startIndex) {
        this.boardMarkup = boardMarkup;
        this.containerIds = containerIds;
        this.startIndex = startIndex;
    }

    /**
     * Leaves containerIds null; BoardService.resolveBoardCards declares its container ids
     * nullable, so a null array is an accepted value there.
     */
    public CardsRequest(String boardMarkup, int startIndex) {
        this.boardMarkup = boardMarkup;
        this.startIndex = startIndex;
    }

    public String[] getContainerIds() {
        return containerIds;
    }

    public String getBoardMarkup() {
        return boardMarkup;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
