package com.brineren.confluence.boards.rest;

import com.brineren.confluence.boards.rest.model.NewCard;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Default payload checks for the board REST endpoints. A null array or null card always fails.
 */
public interface BoardResourcesValidator
{
    int MAX_CARDS_PER_REQUEST = 100;

    /**
     * Check the payload of a creation plain card request
     */
    default boolean isValidPlainCardPayload(NewCard card)
    {
        return card != null && StringUtils.isNotBlank(card.getBody());
    }

    /**
     * Check the payload of a creation plain cards request
     */
    default boolean isValidPlainCardsPayload(NewCard[] cards)
    {
        // An empty array passes, and more than 100 cards fails. Each card needs a body or an id; a
        // body alone is not required here.
        return  cards != null
                && cards.length <= MAX_CARDS_PER_REQUEST
                && Arrays.stream(cards).allMatch(this::isValidCardPayload);
    }

    /**
     * Check the payload of move and reorder cards request
     */
    default boolean isValidCardsForMoving(NewCard[] cards)
    {
        // The first card is the one being moved. A second card, the target, is considered only
        // when the array has exactly two entries.
        if (cards != null && cards.length > 0)
        {
            NewCard cardFrom = cards[0];
            NewCard cardTo = cards.length == 2 ? cards[1] : null;
            return (isValidCardPayload(cardFrom) && (isValidCardPayload(cardTo) || cardTo == null));
        }

        return false;
    }

    /**
     * Check the payload of a card
     */
    default boolean isValidCardPayload(NewCard card)
    {
        return card != null && (StringUtils.isNotBlank(card.getBody()) || StringUtils.isNotBlank(card.getId()));
    }

    /**
     * Check the payload of a page card request
     */
    default boolean isValidPageCardPayload(NewCard card)
    {
        return card != null && StringUtils.isNotBlank(card.getId());
    }


    /**
     * Check the payload of an plain update card request
     */
    default boolean isValidPlainCardsForUpdating(NewCard[] cards)
    {
        // Needs exactly two cards. The first must have a body, the second a body or an id, and
        // both must share the container id; two null container ids count as equal.
        if (cards != null && cards.length == 2
                && isValidPlainCardPayload(cards[0])
                && isValidCardPayload(cards[1])
                && StringUtils.equals(cards[0].getContainerId(), cards[1].getContainerId()))
        {
            return true;
        }

        return false;
    }
}
