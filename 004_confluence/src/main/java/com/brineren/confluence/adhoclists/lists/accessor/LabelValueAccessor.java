/*
 * Reads a yes/no cell that is true when the page carries the label held by the column's value
 * type; a true cell also gets that type's label CSS class so it can be styled.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.LabelValueType;

public class LabelValueAccessor extends ValueAccessor<LabelValueType, Boolean>
{
    public LabelValueAccessor(Column<LabelValueType> labelValueTypeColumn)
    {
        super(labelValueTypeColumn);
    }

    @Override
    public Cell<Column<LabelValueType>, Boolean> getCell(SpaceContentEntityObject ceo, ResolvedCard card)
    {
        // A membership test against the page's label collection, so it depends on the collection's
        // contains and on label equality.
        return new LabelCell(column, ceo.getLabels().contains(getValueType().getLabel()));
    }
    
    @Override
    public Cell<Column<LabelValueType>, Boolean> getEmptyCell() 
    {
    return new LabelCell(column, Boolean.FALSE);
    }
    
    public static class LabelCell extends Cell<Column<LabelValueType>, Boolean> {
    public LabelCell(Column<LabelValueType> column, Boolean value) {
        super(column, value);
        // The value is unboxed here, so a null Boolean would throw; both callers in this file pass
        // a non-null value.
        if (value)
        {
            setCssClass(column.getValueType().getLabelCssClass());
        }
    }
    }
}
