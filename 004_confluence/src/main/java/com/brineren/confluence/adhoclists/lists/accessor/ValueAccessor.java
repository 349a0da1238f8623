/*
 * Base type for reading one column's value from a page and card into a typed Cell; subclasses
 * supply the value and an empty-cell form.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.ValueType;

public abstract class ValueAccessor<T extends ValueType, E>
{
    protected Column<T> column;
    protected T valueType;

    protected ValueAccessor(Column<T> column)
    {
        this.column = column;
        // Caches the value type once; a null column throws NullPointerException here.
        this.valueType = column.getValueType();
    }

    public abstract Cell<Column<T>, E> getCell(SpaceContentEntityObject ceo, ResolvedCard card);
    
    public abstract Cell<Column<T>, E> getEmptyCell();
    
    protected T getValueType()
    {
        return valueType;
    }
    
    /**
     * Subclasses may override this to adjust the column, as MetadataValueAccessor does.
     */
    public Column<T> getColumn() {
        return column;
    }
}
