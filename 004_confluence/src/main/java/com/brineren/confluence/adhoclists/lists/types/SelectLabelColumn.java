/*
 * Select label column: a SelectableColumn whose options become a MutuallyExclusiveLabelsValueType.
 * Its annotation places it with the label columns in the designer. Options and header live in the
 * superclasses; this class only chooses the value type.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.MutuallyExclusiveLabelsValueType;
import com.brineren.confluence.adhoclists.lists.model.SelectableColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "selectlabel")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.select.label.name", typeHintKey = "adhoclists.checklists.designer.column.select.label.hint", columnGroup = ChecklistColumnGroup.LABELS)
public class SelectLabelColumn extends SelectableColumn<MutuallyExclusiveLabelsValueType> {
    public SelectLabelColumn(String header) {
        super(header);
    }

    /**
     * Empty constructor for JAXB; the header is left unset.
     */
    public SelectLabelColumn() {

    }

    /**
     * Reads the options on each call, so edits to the option list show up in the next value type
     * returned.
     */
    @Override
    public MutuallyExclusiveLabelsValueType getValueType() {
        return new MutuallyExclusiveLabelsValueType(getOptions());
    }
}
