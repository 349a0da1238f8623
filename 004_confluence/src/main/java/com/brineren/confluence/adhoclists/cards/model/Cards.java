package com.brineren.confluence.adhoclists.cards.model;

import com.brineren.confluence.boards.rest.model.NewCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered list of cards, linked (with an id) or unlinked. Public mutators work only until
 * synchronize runs; afterwards they throw IllegalStateException. dirty records any change in
 * content or order.
 */
public class Cards {
	private static final Logger log = LoggerFactory.getLogger(Cards.class); // NOPMD it is used
	private ArrayList<Card> cards;
	private boolean dirty;
	private boolean resolved;

	public Cards(List<Card> cards) {
		this.cards = new ArrayList<Card>(cards.size());
		for (Card card : cards) {
			card.validate();
			this.cards.add(card);
		}

		dirty = false;
		resolved = false;
	}

	/**
	 * Matches entity cards by id first, then by the title of an unlinked card. Linked cards with
	 * no match are dropped and unlinked ones kept. Returns whether anything changed.
	 */
	public boolean synchronize(List<ResolvedCard> entityCards) {
		Map<String, Card> cardsById = new HashMap<String, Card>();
		Map<String, Card> cardsByTitle = new HashMap<String, Card>();

		for (Card card : cards) {
			if (card.getId() != null) {
				cardsById.put(card.getId(), card);
			} else {
				// A later unlinked card with the same title overwrites the earlier one, so only
				// the last can be matched by title.
				cardsByTitle.put(card.makeTitle(), card);
			}
		}

		// Matched cards are crossed off here; linked cards still left after the loop are removed.
		Set<Card> unmatchedCards = new HashSet<Card>(cards);

		for (ResolvedCard entityCard : entityCards) {
			if ((entityCard.getId() == null) || (entityCard.getTitle() == null)) {
				if (log.isDebugEnabled()) {
					log.debug("# Skipping invalid Resolved Card: " + entityCard);
				}
				continue;
			}
			Card listEntityCard = cardsById.get(entityCard.getId());
			if (listEntityCard == null) {
				// Removing the entry lets one unlinked card match at most one entity card; a
				// second entity card with that title is appended.
				listEntityCard = cardsByTitle.remove(entityCard.getTitle());
				if (listEntityCard != null) {
					dirty = true;
					replaceCard(listEntityCard, entityCard);

					unmatchedCards.remove(listEntityCard);
				} else {
					addCard(entityCard);
				}
			} else {
				unmatchedCards.remove(listEntityCard);
				replaceCard(listEntityCard, entityCard);
				// Uses remove so an unlinked card already removed here is not matched again by a
				// later entity card with the same title.
				Card cardByTitle = cardsByTitle.remove(entityCard.getTitle());
				if (cardByTitle != null) { // the title exists, we need to consider it also matched and remove it
					removeCard(cardByTitle);
				}
			}
		}

		for (Card unmatchedCard : unmatchedCards) {
			if (unmatchedCard.getId() != null) {
				removeCard(unmatchedCard);
			}
			// we keep the non-linked cards (they are handled by the previous step)
		}

		resolved = true;

		return dirty;
	}

	public Card get(Card card) {
		int ix = cards.indexOf(card);
		if (ix >= 0) {
			return cards.get(ix);
		}
		return null;
	}

	public void remove(Card card) {
		validate();
		// Once dirty is set, a failed remove never clears it.
		dirty = cards.remove(card) || dirty;
	}

	public void add(Card card) {
		validate(); // will throw an IllegalStateException if already resolved
		card.validate();

		int ix = cards.indexOf(card);

		// FIXME check the dirty state depending on the values in the cards
		if (ix >= 0) {
			// indexOf relies on Card.equals. An equal existing entry is replaced only when the
			// incoming card has no id.
			if (card.getId() == null) { // new card, so we need to unlink the original one
				cards.set(ix, card);
				dirty = true;
			}
		} else {
			if (card instanceof ResolvedCard) {
				// A new resolved card takes the slot of the first unlinked card whose title
				// matches.
				int i = findByTitle(((ResolvedCard) card).getTitle());
				if (i >= 0) {
					cards.set(i, card);
				} else {
					addCard(card);
				}
			} else {
				addCard(card);
			}
			dirty = true;
		}
	}

	private int findByTitle(String title) {
		int i = 0;
		for (Card card : cards) {
			if (card.getId() == null && title.equals(card.makeTitle())) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public void replace(Card from, Card to) {
		validate();
		to.validate();

		int ix = cards.indexOf(from);

		if (ix >= 0) {
			cards.set(ix, to);
			dirty = true;
		}
	}

	public void moveBefore(Card before, Card theCard) {
		validate();
		theCard.validate();

		if (theCard.equals(before)) {
			return;
		}

		int previousCardIndex = cards.indexOf(before);
		int existingCardIndex = cards.indexOf(theCard);
		try {
			if (previousCardIndex < 0) { // the before card is not in the collection: append at end
				if (existingCardIndex < 0) {
					cards.add(theCard);
				} else { // just move at end
					Card moved = cards.remove(existingCardIndex);
					cards.add(moved);
				}
			} else {
				if (existingCardIndex < 0) {
					cards.add(previousCardIndex, theCard);
				} else { // we move it to the new position
					Card moved = cards.remove(existingCardIndex);
					// The index of before is looked up again because removing an earlier card
					// shifts it down. Example: before at 2 and theCard at 0 puts before at 1 after
					// the removal.
					cards.add(cards.indexOf(before), moved);
				}
			}
		} finally { // the order is a change in any case
			// Set even when nothing moved or an exception escapes.
			dirty = true;
		}
	}

	private void removeCard(Card card) {
		if (cards.remove(card)) {
			dirty = true;
		}
	}

	private void addCard(Card card) {
		dirty = true;
		cards.add(card);
	}

	private void addCard(int position, Card card) {
		dirty = true;
		cards.add(position, card);
	}

	private void replaceCard(Card from, Card to) {
		// find by id
		int i = cards.indexOf(from);

		// if not found??? what now?
		cards.set(i, to);
	}

	public boolean isDirty() {
		return dirty;
	}

	public List<ResolvedCard> getResolved() {
		List<ResolvedCard> resolvedCards = new ArrayList<ResolvedCard>(cards.size());
		for (Card card : cards) {
			if (card instanceof ResolvedCard) {
				resolvedCards.add((ResolvedCard) card);
			} else {
				if (StringUtils.isNotBlank(card.getBody())) { // cards with a blank body are skipped
					resolvedCards.add(new ResolvedCard(card.getBody()));
				}
			}
		}

		return resolvedCards;
	}

	private void validate() {
		if (resolved) {
			throw new IllegalStateException("Cards cannot be manipulated after resolving entities");
		}
	}

	public List<Card> getForStorage() {
		List<Card> storageCards = new ArrayList<Card>();
		for (Card card : cards) {
			if (card instanceof ResolvedCard) { // store the card info only
				Card newCard = ((ResolvedCard) card).toCard();
				storageCards.add(newCard);
			} else {
				storageCards.add(card);
			}
		}

		return storageCards;
	}

	public int size() {
		return cards.size();
	}

	@Override
	public String toString() {
		StringBuilder sB = new StringBuilder();
		for (Card card : cards) {
			sB.append(card.toString()).append("\n");
		}
		return sB.toString();
	}

	/**
	 * Returns the card after the given one in list order, or null when it is the last or not in the list.
	 */
	public Card getCardBefore(NewCard card) {
		int cardIndex = cards.indexOf(card);
		if (cardIndex >= 0 && cardIndex < cards.size()-1){
			return cards.get(cardIndex+1);
		}

		return null;
	}
}
