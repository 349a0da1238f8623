/*
 * Builds on a CardAccessor to read, change and store the cards of a board's containers on a
 * content object. Each change first loads the container's stored cards as a Cards model, applies
 * the edit, and then writes them back only when the model reports itself dirty. Board-wide lookups
 * walk every row, column and container of the Board and group results by container key.
 */
package com.brineren.confluence.adhoclists.cards;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.Container;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCardManager implements CardManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultCardManager.class);

    private CardAccessor cardAccessor;

    public DefaultCardManager(CardAccessor cardAccessor) {
        this.cardAccessor = cardAccessor;
    }

    @Override
    public Map<String, Cards> getAllExistingCards(ContentEntityObject ceo, Board board) {
        // A null board yields an empty map instead of failing, and containers whose stored list is
        // empty are left out, so a missing key means no stored cards.
        HashMap<String, Cards> existingCards = Maps.newHashMap();
        if (board == null) {
            return existingCards;
        }
        for (Board.Row row : board.getRows()) {
            for (Board.Column column : row.getColumns()) {
                for (Container container : column.getContainers()) {
                    Cards pageCards = getCards(ceo, container.getKey());
                    if (pageCards.size() > 0) {
                        existingCards.put(container.getKey(), pageCards);
                    }
                }
            }
        }
        return existingCards;
    }
    @Override
    public Map<String, List<ResolvedCard>> getAllPredefinedCards(ContentEntityObject ceo, Board board) {
        HashMap<String, List<ResolvedCard>> predefinedCards = Maps.newHashMap();
        if (board == null) {
            return predefinedCards;
        }
        for (Board.Row row : board.getRows()) {
            for (Board.Column column : row.getColumns()) {
                for (Container container : column.getContainers()) {
                    if (container.getCards() != null) {
                        for (String cardBody : container.getCards()) {
                            List<ResolvedCard> cards = predefinedCards.get(container.getKey()) == null ? Lists.<ResolvedCard>newArrayList() : predefinedCards.get(container.getKey());
                            cards.add(new ResolvedCard(cardBody));
                            predefinedCards.put(container.getKey(), cards);
                        }
                    }
                }
            }
        }
        return predefinedCards;
    }

    @Override
    public Cards createCards(List<String> cardsBodies) {
        // Process predefined cards
        Cards cards = new Cards(new ArrayList<Card>());
        if (cardsBodies == null || cardsBodies.size() == 0) {
            return cards;
        }

        for (String cardBody : cardsBodies) {
            // A null id makes each card a plain card carrying its own body; updateCard only
            // accepts such cards.
            cards.add(new Card(null, cardBody));
        }
        return cards;
    }

    @Override
    public Cards getCards(ContentEntityObject ceo, String key) {
        List<Card> cards = cardAccessor.getCards(ceo, key);
        try {
            // The Cards constructor may reject the stored list; the bad data is logged and an
            // empty model is returned, so callers always get a Cards object.
            return new Cards(cards);
        } catch (IllegalArgumentException e) {
            log.error("Invalids cards " + cards);
            return new Cards(new ArrayList<Card>());
        }

    }

    @Override
    public void saveCards(ContentEntityObject ceo, String key, Cards cards) {
        // Only the storage form of the model is persisted.
        cardAccessor.saveCards(ceo, key, cards.getForStorage());
    }

    @Override
    public void moveCard(ContentEntityObject ceo, Card card, String fromKey, String toKey, Card before) {
        // Without a content object there is nowhere to store cards, so the move is silently
        // ignored; addCard and updateCard follow the same rule.
        if (ceo == null) {
            return;
        }
        log.debug("\n moving card " + card.toString());

        if (toKey != null) {
            if (toKey.equals(fromKey) || fromKey == null) { // no old container key or new container key matches old key
                // Same container, or no known source: the card is only repositioned before the
                // given card in the target list.
                Cards cards = getCards(ceo, toKey);
                cards.moveBefore(before, card);
                saveIfDirty(ceo, toKey, cards);
            } else { // new container key does not match old key
                Cards fromCards = getCards(ceo, fromKey);
                Cards toCards = getCards(ceo, toKey);
                fromCards.remove(card);
                toCards.moveBefore(before, card);
                saveIfDirty(ceo, fromKey, fromCards);
                saveIfDirty(ceo, toKey, toCards);
                log.debug("\n from cards \n " + fromCards.toString());
                log.debug("\n to cards \n " + toCards.toString());
            }
        } else { // no new container key
            // A null target key means the card leaves the board, so it is only removed from its
            // source list.
            if (fromKey != null) {
                Cards cards = getCards(ceo, fromKey);
                cards.remove(card);
                saveIfDirty(ceo, fromKey, cards);
            }
        }
    }

    @Override
    public void addCard(ContentEntityObject ceo, Card card, String key) {
        if (ceo == null) {
            return;
        }

        Cards cards = getCards(ceo, key);
        cards.add(card);
        saveIfDirty(ceo, key, cards);
    }

    @Override
    public void updateCard(ContentEntityObject ceo, Card card, String key, String body) {
        if (ceo == null) {
            return;
        }
        // Cards with an id have no body of their own to edit, so they are refused before anything
        // is loaded.
        if (card.getId() != null) {
            throw new IllegalArgumentException("Cannot set body to a reference card " + card);
        }

        Cards cards = getCards(ceo, key);
        Card existingCard = cards.get(card);
        if (existingCard == null) {
            throw new IllegalArgumentException("card " + card + " does not exist");
        }
        // The edited card is a new object holding only the new body, and it takes the old card's
        // place in the list.
        Card newCard = new Card();
        newCard.setBody(body);
        cards.replace(existingCard, newCard);

        saveIfDirty(ceo, key, cards);

    }

    @Override
    public void removeCards(ContentEntityObject ceo, String key) {
        cardAccessor.removeCards(ceo, key);
    }

    /**
     * Skips the write when the Cards model reports no change, so no-op moves and adds do not
     * rewrite the stored property.
     */
    private void saveIfDirty(ContentEntityObject ceo, String key, Cards cards) {
        if (cards.isDirty()) {
            saveCards(ceo, key, cards);
        }
    }
}
