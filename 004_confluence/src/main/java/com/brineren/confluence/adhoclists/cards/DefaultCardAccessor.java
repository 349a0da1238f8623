/*
 * Stores each container's cards as one JSON text property on a content object, using
 * ComalaPropertiesSetManager for storage and CardsUtils for conversion. Every read, save and
 * remove goes through makeKey, so a container's cards are found again however its key is cased or
 * ordered.
 */
package com.brineren.confluence.adhoclists.cards;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.content.ComalaPropertiesSetManager;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Accessor using the ComalaPropertiesSetManager to persist cards as JSON.
 */
public class DefaultCardAccessor implements CardAccessor {
    private static final Logger log = LoggerFactory.getLogger(DefaultCardAccessor.class);

    private ComalaPropertiesSetManager contentPropertyManager;

    public DefaultCardAccessor(ComalaPropertiesSetManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public List<Card> getCards(ContentEntityObject ceo, String key) {

        // An unset or empty property means no cards have been stored yet, so an empty mutable list
        // is returned rather than an error.
        String json = contentPropertyManager.getTextProperty(ceo, makeKey(key));
        if (!TextUtils.stringSet(json)) {
            return new ArrayList<Card>();
        }

        // update old title tags to body tags
        if (json.contains("\"title\":")) {
            log.warn("replacing old json tags");
            // Rewrites every occurrence of the old field name in the whole string, so stored cards
            // from the older format parse as bodies.
            json = json.replaceAll("\"title\":", "\"body\":");
        }

        log.debug(String.format("\n cards (json) on page '%s' for container '%s' : %s", ceo.getTitle(), key, json));

        // Unparseable JSON is logged and treated as an empty list, so one bad property cannot
        // break rendering of the board.
        try {
            return CardsUtils.fromJson(json);
        } catch (Exception e) {
            log.error("Error parsing\n" + json);
            return new ArrayList<Card>();
        }
    }

    @Override
    public void saveCards(ContentEntityObject ceo, String key, List<Card> cards) {
        String json = CardsUtils.toJson(cards);
        String storageKey = makeKey(key);
        contentPropertyManager.setTextProperty(ceo, storageKey, json);
        log.debug(String.format("\n saved cards %s under key %s on page %s", json, key, ceo.getTitle()));
    }

    @Override
    public void removeCards(ContentEntityObject ceo, String key) {
        String storageKey = makeKey(key);
        contentPropertyManager.removeProperty(ceo, storageKey);
    }

    /**
     * Normalize the container-key and then prepend the cards prefix.
     *
     * @param key  list key
     * @return the storage key.
     */
    private String makeKey(String key) {
        return CARDS_PREFIX + CardsUtils.normalizeKey(key);
    }

    private static final String CARDS_PREFIX = "com.brineren.adhoccanvas.boards.cards.";

}
