/*
 * Fills a cell with the one label the page currently carries out of a group that the column's
 * value type treats as mutually exclusive. The value type makes the choice from the page's full
 * label collection. The cell then gets a CSS class derived from the chosen label, so each choice
 * can be styled on its own.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.MutuallyExclusiveLabelsValueType;

public class MutallyExclusiveLabelsAccessor extends ValueAccessor<MutuallyExclusiveLabelsValueType, Label>
{
    public MutallyExclusiveLabelsAccessor(Column<MutuallyExclusiveLabelsValueType> mutuallyExclusiveLabelsValueTypeColumn)
    {
        super(mutuallyExclusiveLabelsValueTypeColumn);
    }

    @Override
    public Cell<Column<MutuallyExclusiveLabelsValueType>, Label> getCell(SpaceContentEntityObject ceo, ResolvedCard card)
    {
        return new MutuallyExclusiveLabelCell(column, column.getValueType().getSelected(ceo.getLabels()));
    }
    
    @Override
    public Cell<Column<MutuallyExclusiveLabelsValueType>, Label> getEmptyCell() 
    {
    // The empty cell holds null, which also means it gets no CSS class.
    return new MutuallyExclusiveLabelCell(column, null);
    }
    
    public static class MutuallyExclusiveLabelCell extends Cell<Column<MutuallyExclusiveLabelsValueType>, Label> {
    public MutuallyExclusiveLabelCell(Column<MutuallyExclusiveLabelsValueType> column, Label value) {
        super(column, value);
        if (value != null)
        {
            // For example, a selected label whose string form is done gives the class done_label.
            setCssClass(value.toString() + "_label");
        }
    }
    }
}
