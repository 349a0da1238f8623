/*
 * Wiki column: a read-only column holding a fixed wiki body, which it passes to a WikiValueType.
 * Every constructor ends with read-only set, matching the annotation. The body may be null.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.WikiValueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "wiki")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.wiki.name", typeHintKey = "adhoclists.checklists.designer.column.wiki.hint", readOnly = true, columnGroup = ChecklistColumnGroup.OTHER)
public class WikiColumn extends Column<WikiValueType> {
    private String body;

    /**
     * Read-only is set here as well, so columns that JAXB creates start read-only.
     */
    public WikiColumn() {
        this.setReadOnly(true);
    }

    public WikiColumn(String header, String body) {
        super(header);
        this.body = body;
        this.setReadOnly(true);
    }

    /**
     * No body is given, so getValueType wraps null until setBody is called.
     */
    public WikiColumn(String header) {
        this(header, null);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Built from the current body on each call, so setBody takes effect without recreating the
     * column.
     */
    @Override
    public WikiValueType getValueType() {
        return new WikiValueType(body);
    }

    public String getBody() {
        return body;
    }
}
