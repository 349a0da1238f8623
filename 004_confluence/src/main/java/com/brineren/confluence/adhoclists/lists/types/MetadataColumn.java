/*
 * Metadata column: names a stored value through valueName and produces a MetadataValueType keyed
 * by that name. Its ChecklistColumn annotation sets readOnly and places it in the CUSTOM_METADATA
 * group. InputColumn and, through it, WikiInputColumn extend this class.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.MetadataValueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metadata")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.metadata.name", typeHintKey = "adhoclists.checklists.designer.column.metadata.hint", headerHintKey = "adhoclists.checklists.designer.column.metadata.valuename.hint", readOnly = true, columnGroup = ChecklistColumnGroup.CUSTOM_METADATA)
public class MetadataColumn extends Column<MetadataValueType> {
    private String valueName;

    /**
     * No-argument form for JAXB; valueName stays null until it is set or unmarshalled.
     */
    public MetadataColumn() {
    }

    public MetadataColumn(String header, String valueName) {
        super(header);
        this.valueName = valueName;
    }

    /**
     * The header doubles as the value name, so MetadataColumn("Due") works with the value named
     * "Due".
     */
    public MetadataColumn(String header) {
        this(header, header);
    }

    /**
     * Builds a new value type on each call from the current valueName, so a later setValueName
     * takes effect without rebuilding the column.
     */
    public MetadataValueType getValueType() {
        return new MetadataValueType(valueName);
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }
}
