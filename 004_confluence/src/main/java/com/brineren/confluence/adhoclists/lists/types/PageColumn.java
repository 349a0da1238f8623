/*
 * Page column: shows a page property chosen by a PageValueType.Type. The type also supplies the
 * column key and, in one constructor, the header. Constructors that take no width or style force
 * read-only. The five-argument form keeps the readOnly flag the caller passes.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "page")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.page.name", typeHintKey = "adhoclists.checklists.designer.column.page.hint", readOnly = true, columnGroup = ChecklistColumnGroup.PAGE_METADATA)
public class PageColumn extends Column<PageValueType> {
    /**
     * This field is package-private but is still bound by JAXB, because FIELD access maps every
     * non-static, non-transient field.
     */
    PageValueType.Type type;

    public PageColumn(String header, PageValueType.Type type) {
        super(header);
        this.type = type;
        this.setReadOnly(true);
    }

    /**
     * Entry point for JAXB: the header is null and the type is VIEWLINK, so an element with no
     * type keeps VIEWLINK.
     */
    public PageColumn() {
        this(null, PageValueType.Type.VIEWLINK);
    }

    public PageColumn(String header, PageValueType.Type type, String width, String style, boolean readOnly) {
        super(header, width, style, readOnly);
        this.type = type;
    }

    public PageColumn(String header) {
        this(header, PageValueType.Type.VIEWLINK);
    }

    public PageColumn(PageValueType.Type type) {
        this(type.getHeader(), type);
    }

    /**
     * The key comes from the page type rather than from Column, so two PageColumns of the same
     * type report the same key whatever their headers.
     */
    @Override
    public String getKey() {
        return type.getKey();
    }

    @Override
    public PageValueType getValueType() {
        return new PageValueType(type);
    }

}
