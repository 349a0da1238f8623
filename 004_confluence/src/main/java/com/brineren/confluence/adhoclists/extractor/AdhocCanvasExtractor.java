/*
 * Search index extractor that adds no text but tags pages that have a board. For each page being
 * indexed, extractFields asks the BoardManager for a board and, when one exists, adds a stored,
 * analyzed field whose value is "true".
 */
package com.brineren.confluence.adhoclists.extractor;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.brineren.confluence.adhoclists.storage.BoardManager;
import com.brineren.confluence.boards.model.Board;
import com.google.common.collect.Sets;

import java.util.Collection;

public class AdhocCanvasExtractor implements Extractor2 {

    public static final String KEY_BOARD_FLAG = "adhoccanvas.board.flag";

    private BoardManager boardManager;

    public AdhocCanvasExtractor(BoardManager boardManager) {
        this.boardManager = boardManager;
    }

    @Override
    public StringBuilder extractText(Object o) {
        // An empty builder contributes no searchable text.
        return new StringBuilder(0);
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object o) {
        Collection<FieldDescriptor> fields = Sets.newHashSet();
        // Only objects that are both Searchable and AbstractPage are checked; anything else yields
        // an empty set.
        if (o instanceof Searchable) {
            if (o instanceof AbstractPage) {
                AbstractPage page = (AbstractPage) o;
                Board board = boardManager.getFromPage(page);
                if (board != null) {
                    // Pages without a board get no field at all, not a false value.
                    fields.add(new FieldDescriptor(KEY_BOARD_FLAG, "true", FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED));
                }
            }

        }
        return fields;
    }
}
