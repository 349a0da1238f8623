package com.brineren.confluence.adhoclists.cards;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.boards.model.Board;

import java.util.List;
import java.util.Map;

/**
 * Service interface to compose CardAccessor to provide a usable method of
 * storing and retrieving cards for a given ceo.
 * @see CardAccessor
 */
public interface CardManager {
    /**
     * Return a Map of existing Cards that are associted with ceo and board.
     * @param ceo
     * @param board - used as a list of possible containerIds for cards.
     * @return a Map of Cards objects, keyed by the container id, or an empty map if none were found.
     */
    Map<String, Cards> getAllExistingCards(ContentEntityObject ceo, Board board);

    /**
     * Return a Map of the predefined cards of the containers on board.
     * @param ceo
     * @param board - used as a list of possible containerIds for cards.
     * @return a Map of Card lists, keyed by the container id, or an empty map if none were found.
     */
    Map<String, List<ResolvedCard>> getAllPredefinedCards(ContentEntityObject ceo, Board board);

    /**
     * Create a new collection of cards.
     * @param cardsBodies - a list of predefined card bodies.
     * @return card list
     */
    Cards createCards(List<String> cardsBodies);

    /**
     * Get all stored cards associated with ceo and key in a usable model object.
     * @param ceo
     * @param key
     * @return a cards object, or an empty model object if the stored cards are invalid.
     */
    Cards getCards(ContentEntityObject ceo, String key);

    /**
     * Store cards in a usable model object into permanent storage.
     * @param ceo
     * @param key
     * @param cards - a cards model object.
     */
    void saveCards(ContentEntityObject ceo, String key, Cards cards);

    /**
     * Move a card from one container of ceo to another
     * @param ceo
     * @param card
     * @param fromKey
     * @param toKey
     * @param before
     */
    void moveCard(ContentEntityObject ceo, Card card, String fromKey, String toKey, Card before);

    /**
     * Add a card to the container with key on ceo
     * @param ceo
     * @param card
     * @param key
     */
    void addCard(ContentEntityObject ceo, Card card, String key);

    /**
     * Update the content of a card.
     * @param ceo
     * @param card
     * @param key
     * @param body
     */
    void updateCard(ContentEntityObject ceo, Card card, String key, String body);

    /**
     * Remove all cards associated with ceo and key
     * @param ceo
     * @param key
     */
    void removeCards(ContentEntityObject ceo, String key);
}
