/*
 * Fills a cell with the row's page itself, so the renderer works from the page object and not from
 * a derived value.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;

public class PageValueAccessor extends ValueAccessor<PageValueType, AbstractPage>
{

    public PageValueAccessor(Column<PageValueType> pageValueTypeColumn)
    {
        super(pageValueTypeColumn);
    }

    @Override
    public Cell<Column<PageValueType>, AbstractPage> getCell(SpaceContentEntityObject ceo, ResolvedCard card)
    {
        // The content entity is cast to AbstractPage; any other type throws ClassCastException.
        return new PageCell(column, (AbstractPage) ceo);
    }
    
    @Override
    public Cell<Column<PageValueType>, AbstractPage> getEmptyCell() 
    {
    // The empty cell holds no page, so consumers must accept a null value.
    return new PageCell(column, null);
    }
    
    /**
     * PageCell is an inner, non-static class, so creating one needs a PageValueAccessor instance;
     * getCell and getEmptyCell supply it implicitly.
     */
    public class PageCell extends Cell<Column<PageValueType>, AbstractPage> {
    public PageCell(Column<PageValueType> column, AbstractPage value) {
        super(column, value);
    }
    }
}
