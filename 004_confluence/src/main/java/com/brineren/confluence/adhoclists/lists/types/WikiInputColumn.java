/*
 * Wiki input column: an InputColumn that adds a rows count, with DEFAULT_HEIGHT (5) rows and
 * DEFAULT_WIDTH (20) as defaults. The value name falls back to the header through InputColumn.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "wikiinput")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.wikiinput.name", typeHintKey = "adhoclists.checklists.designer.column.wikiinput.hint", headerHintKey = "adhoclists.checklists.designer.column.metadata.valuename.hint", columnGroup = ChecklistColumnGroup.CUSTOM_METADATA)
public class WikiInputColumn extends InputColumn {
    public static final int DEFAULT_HEIGHT = 5;
    private int rows;

    public WikiInputColumn(String header, int inputWidth, int rows) {
        super(header, inputWidth);
        this.rows = rows;
    }

    public WikiInputColumn(String header) {
        this(header, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Chains with a null header: (null, 20, 5) goes to InputColumn(null, 20) and then to
     * MetadataColumn(null, null). Header and value name start null, while width and rows get their
     * defaults.
     */
    public WikiInputColumn() {
        this(null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }
}
