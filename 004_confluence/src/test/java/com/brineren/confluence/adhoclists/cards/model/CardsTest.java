/*
 * Unit-tests Cards on in-memory lists: syncing stored cards with a container's resolved pages,
 * moving a card, and finding the card before another. Expected lists are built from new Card
 * objects, so the assertions rely on value equality of cards.
 */
package com.brineren.confluence.adhoclists.cards.model;

import com.brineren.confluence.boards.rest.model.NewCard;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of stored cards: syncing with the pages of a container, and their order. */
public class CardsTest {

    @Test
    public void syncReplacesATextCardByThePageMadeFromItAndDropsPagesThatLeft() {
        Cards cards = new Cards(new ArrayList<>(Arrays.asList(new Card(null, "Plan release\nbody"), new Card("9", null), new Card(null, "Keep me"))));
        // The resolved page's title equals the first text card's first line, so that card becomes
        // page 12. Page 9 is not among the resolved pages and is dropped, while "Keep me" stays.
        boolean changed = cards.synchronize(List.of(new ResolvedCard("12", "Plan release", "/display/DOC/Plan+release")));
        assertTrue(changed);
        List<Card> stored = cards.getForStorage();
        assertEquals(Arrays.asList(new Card("12", null), new Card(null, "Keep me")), stored);
    }

    @Test
    public void movingACardBeforeAnotherKeepsTheRestInOrder() {
        Cards cards = new Cards(new ArrayList<>(Arrays.asList(new Card(null, "a"), new Card(null, "b"), new Card(null, "c"))));
        // After the move the order must be c, a, b, and the cards must be marked dirty.
        cards.moveBefore(new Card(null, "a"), new Card(null, "c"));
        assertEquals(Arrays.asList(new Card(null, "c"), new Card(null, "a"), new Card(null, "b")), cards.getForStorage());
        assertTrue(cards.isDirty());
    }

    @Test
    public void noCardFollowsACardThatIsNotInTheList() {
        Cards cards = new Cards(new ArrayList<>(Arrays.asList(new Card(null, "a"), new Card(null, "b"))));
        assertNull(cards.getCardBefore(new NewCard(null, "c", "todo")));
    }
}
