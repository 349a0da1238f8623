/*
 * Fills a cell with the wiki body stored in the column's value type; every row gets the same
 * value, since neither the page nor the card is read.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.WikiValueType;

public class WikiValueAccessor extends ValueAccessor<WikiValueType, String>
{
    public WikiValueAccessor(Column<WikiValueType> wikiValueTypeColumn)
    {
        super(wikiValueTypeColumn);
    }

    @Override
    public Cell<Column<WikiValueType>, String> getCell(SpaceContentEntityObject ceo, ResolvedCard card)
    {
        // Uses the valueType cached at construction instead of reading it from the column again.
        return new WikiCell(column, valueType.getBody());
    }
    
    @Override
    public Cell<Column<WikiValueType>, String> getEmptyCell()
    {
    return new WikiCell(column, "");
    }
    
    /**
     * WikiCell is non-static, so it can only be built through a WikiValueAccessor instance.
     */
    public class WikiCell extends Cell<Column<WikiValueType>, String> {
    public WikiCell(Column<WikiValueType> column, String value) {
        super(column, value);
    }
    }
}
