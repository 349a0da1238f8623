/*
 * Fills a cell with the title of the card tied to the row and does not read the page content.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.TaskValueType;

public class TaskValueAccessor extends ValueAccessor<TaskValueType, String>
{
    public TaskValueAccessor(Column<TaskValueType> column)
    {
        super(column);
    }

    @Override
    public Cell<Column<TaskValueType>, String> getCell(SpaceContentEntityObject ceo, ResolvedCard card)
    {
        // Rows that have no card get an empty title rather than null.
        if (card == null) {
        return new TaskCell(column, "");
        }
        return new TaskCell(column, card.getTitle());
    }
    
    @Override
    public Cell<Column<TaskValueType>, String> getEmptyCell() {
        // Unlike the other accessors, this one has no empty cell and returns null, so any caller
        // of getEmptyCell must check for null.
        return null;
    }
    
    public static class TaskCell extends Cell<Column<TaskValueType>, String> {
        public TaskCell(Column<TaskValueType> column, String value) {
            super(column, value);
        }
    }
}
