package com.brineren.confluence.adhoclists.cards;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.Card;

import java.util.List;

/**
 * Service used to access the storage-mechanism for a list of cards
 * for a given content entity object.  CardManager uses the accessor
 * to persist changes.
 */
public interface CardAccessor {
    /**
     * Get all stored cards for ceo for the container with given key.
     * @param ceo
     * @param key
     * @return a list of Card objects, or an empty list if none were found.
     */
    List<Card> getCards(ContentEntityObject ceo, String key);

    /**
     * Save the stored cards list for ceo under key.
     * @param ceo
     * @param key
     * @param cards - the cards to store.
     */
    void saveCards(ContentEntityObject ceo, String key, List<Card> cards);

    /**
     * Remove all cards associated with ceo and key
     * @param ceo
     * @param key
     */
    void removeCards(ContentEntityObject ceo, String key);
}
