/*
 * Reads a page's metadata value under the name held by the column's value type, through a
 * MetadataAccessor that is set after construction. That accessor must be present before getCell or
 * getColumn runs, since both dereference it; AccessorFactory supplies it by autowiring. getColumn
 * also marks the column read-only when the metadata source is read-only.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.MetadataValueType;
import com.brineren.confluence.adhoclists.metadata.MetadataAccessor;

import org.springframework.beans.factory.annotation.Qualifier;

public class MetadataValueAccessor extends ValueAccessor<MetadataValueType, String>
{

    private MetadataAccessor metadataAccessor;

    public MetadataValueAccessor(Column<MetadataValueType> metadataValueTypeColumn)
    {
        super(metadataValueTypeColumn);
    }

    @Override
    public Cell<Column<MetadataValueType>, String> getCell(SpaceContentEntityObject ceo, ResolvedCard card)
    {
        // ceo must be an AbstractPage; anything else makes the cast throw ClassCastException.
        return new MetadataCell(column, metadataAccessor.getValue((AbstractPage)ceo,
                valueType.getValueName()));
    }
    
    @Override
    public Cell<Column<MetadataValueType>, String> getEmptyCell() {
    // An empty metadata cell holds an empty string, not null.
    return new MetadataCell(column, "");
    }
    
    @Override
    public Column<MetadataValueType> getColumn() {
        Column c = super.getColumn();
        // Sets the flag on the column object this accessor holds, so it stays set for every later
        // caller of that Column.
        if (metadataAccessor.isReadOnly()) {
            c.setReadOnly(true);
        }
        return c;
    }
    
    public static class MetadataCell extends Cell<Column<MetadataValueType>, String> {
        public MetadataCell(Column<MetadataValueType> column, String value) {
            super(column, value);
        }
    }

    /**
     * The Qualifier picks the bean named metadataAccessor when autowiring finds more than one
     * candidate.
     */
    public void setMetadataAccessor(@Qualifier("metadataAccessor") MetadataAccessor metadataAccessor)
    {
        this.metadataAccessor = metadataAccessor;
    }
}
