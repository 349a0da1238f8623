/*
 * Input column: a metadata column that also stores a width for its entry field, with DEFAULT_WIDTH
 * (20) as the default. Header and value name handling come from MetadataColumn. This class only
 * adds the width, which JAXB reads and writes as a plain field.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "input")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.input.name", typeHintKey = "adhoclists.checklists.designer.column.input.hint", headerHintKey = "adhoclists.checklists.designer.column.metadata.valuename.hint", columnGroup = ChecklistColumnGroup.CUSTOM_METADATA)
public class InputColumn extends MetadataColumn {
    public static final int DEFAULT_WIDTH = 20;
    private int inputWidth;

    /**
     * This no-argument form is for JAXB. Presetting 20 means an element that carries no width
     * keeps the default.
     */
    public InputColumn() {
        this.inputWidth = DEFAULT_WIDTH;
    }

    public InputColumn(String header, String valueName, int inputWidth) {
        super(header, valueName);
        this.inputWidth = inputWidth;
    }

    /**
     * The value name falls back to the header, so InputColumn("Owner", 30) works with the value
     * named "Owner" and a width of 30.
     */
    public InputColumn(String header, int inputWidth) {
        this(header, header, inputWidth);
    }

    public InputColumn(String header) {
        this(header, header, DEFAULT_WIDTH);
    }

    public void setInputWidth(int inputWidth) {
        this.inputWidth = inputWidth;
    }

    public int getInputWidth() {
        return inputWidth;
    }


}
