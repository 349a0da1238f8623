/*
 * Task column: a read-only column whose value type is a TaskValueType built with no arguments. The
 * column's own settings therefore never reach it. Both constructors set read-only after the
 * superclass constructor runs, matching the readOnly flag in the annotation.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.TaskValueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "task")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.task.name", typeHintKey = "adhoclists.checklists.designer.column.task.hint", readOnly = true, columnGroup = ChecklistColumnGroup.OTHER)
public class TaskColumn extends Column<TaskValueType> {
    public TaskColumn() {
        this.setReadOnly(true);
    }

    public TaskColumn(String header) {
        super(header);
        this.setReadOnly(true);
    }

    /**
     * Returns a fresh instance on each call. Header, width and other column settings play no part
     * in it.
     */
    public TaskValueType getValueType() {
        return new TaskValueType();
    }
}
