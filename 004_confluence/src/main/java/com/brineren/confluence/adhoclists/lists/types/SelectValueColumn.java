/*
 * Select value column: a SelectableColumn whose chosen value is stored as metadata named after the
 * column header. The options come from SelectableColumn. The header is the only state this class
 * sets itself.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.MetadataValueType;
import com.brineren.confluence.adhoclists.lists.model.SelectableColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "select")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.select.name", typeHintKey = "adhoclists.checklists.designer.column.select.hint", headerHintKey = "adhoclists.checklists.designer.column.metadata.valuename.hint", columnGroup = ChecklistColumnGroup.CUSTOM_METADATA)
public class SelectValueColumn extends SelectableColumn<MetadataValueType> {

    public SelectValueColumn() {
    }

    /**
     * Sets the header through the setter after the superclass's no-argument constructor has run,
     * instead of passing it to a superclass constructor.
     */
    public SelectValueColumn(String header) {
        setHeader(header);
    }

    /**
     * Uses the header itself as the value name, read at call time. Renaming the header from
     * "Status" to "State" makes later value types use "State".
     */
    @Override
    public MetadataValueType getValueType() {
        return new MetadataValueType(this.getHeader());
    }
}
