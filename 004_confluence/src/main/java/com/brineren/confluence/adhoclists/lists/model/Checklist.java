/*
 * A JAXB-bound model of one list definition, holding its name, description, display settings, sort
 * type, row keys and an ordered list of typed columns. The XmlElements mapping gives each Column
 * subclass its own element name, so a mixed column list can be marshalled and unmarshalled. The id
 * is derived from the name by AdhocListsUtils.makeId. setName stores it eagerly, and getId
 * computes it on demand when the field is still null. Because equals and hashCode both read the id
 * through getId, the two ways of arriving at a name give the same result. canAddRows inspects the
 * columns to decide whether rows can be added.
 */
package com.brineren.confluence.adhoclists.lists.model;

import com.brineren.confluence.adhoclists.lists.types.InputColumn;
import com.brineren.confluence.adhoclists.lists.types.LabelColumn;
import com.brineren.confluence.adhoclists.lists.types.MetadataColumn;
import com.brineren.confluence.adhoclists.lists.types.PageColumn;
import com.brineren.confluence.adhoclists.lists.types.SelectLabelColumn;
import com.brineren.confluence.adhoclists.lists.types.SelectValueColumn;
import com.brineren.confluence.adhoclists.lists.types.TaskColumn;
import com.brineren.confluence.adhoclists.lists.types.WikiColumn;
import com.brineren.confluence.adhoclists.lists.types.WikiInputColumn;
import com.brineren.confluence.adhoclists.model.SortAware;
import com.brineren.confluence.adhoclists.model.SortType;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Bound by field, so JAXB reads and writes the fields directly and skips the setters.
 */
@XmlRootElement(name = "checklist")
@XmlAccessorType (XmlAccessType.FIELD)
public class Checklist implements Table, SortAware
{
    // The id is derived from this value, so changing the name also changes getId.
    private String name;
    private String description;
    // Transient, so never written to XML. Set in setName; a list read from XML or JSON (setters
    // skipped) gets its id from the name in getId.
    private transient String id;
    private String style;
    private boolean leftJustified = false;
    @Deprecated
    private boolean useLucene = false;
    // maxRows is kept as a String, exactly as configured; no parsing happens in this class.
    private String maxRows;
    private String templateName;
    private SortType sortType;
    // rows stays null until setRows is called; clear, equals and hashCode all allow for that.
    private List<String> rows;
    // Each element name maps to one concrete Column subclass, and a new subclass needs an entry
    // here to get its own element name.
    @XmlElements (
    {
            @XmlElement (name = "label", type = LabelColumn.class),
            @XmlElement (name = "page", type = PageColumn.class),
            @XmlElement (name = "input", type = InputColumn.class),
            @XmlElement (name = "wikiinput", type = WikiInputColumn.class),
            @XmlElement (name = "selectlabel", type = SelectLabelColumn.class),
            @XmlElement (name = "select", type = SelectValueColumn.class),
            @XmlElement (name = "wiki", type = WikiColumn.class),
            @XmlElement (name = "metadata", type = MetadataColumn.class),
            @XmlElement (name = "task", type = TaskColumn.class)
    })
    private List<Column> columns = new ArrayList<Column>();

    // This no-argument constructor is the one JAXB uses when unmarshalling.
    public Checklist()
    {
    }
    
    // The constructor assigns the name field directly rather than calling setName, so id stays
    // null and getId derives it from the name when asked.
    public Checklist(String name)
    {
        this();
        this.name = name;
    }

    // Columns keep their insertion order, and that order is the column order of the list.
    public void addColumn(Column column)
    {
        this.columns.add(column);
    }

    @Override
    public SortType getSortType()
    {
        return sortType;
    }

    @Override
    public void setSortType(SortType sortType)
    {
        this.sortType = sortType;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public String getStyle()
    {
        return style;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        // The id is recomputed on every call, so it never lags behind the name.
        id = AdhocListsUtils.makeId(name);
    }

    public String getId()
    {
        // A stored id wins. Otherwise, with a name present, makeId runs on every call and the
        // result is not cached. With neither present, the result is null. For example, after new
        // Checklist("x") the id field is null, so this returns makeId("x").
        return id != null || name == null ? id : AdhocListsUtils.makeId(name);
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getMaxRows()
    {
        return maxRows;
    }

    public void setMaxRows(String maxRows)
    {
        this.maxRows = maxRows;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    // Returns true only when exactly one PageColumn has type VIEWLINK or EDITLINK. Zero such
    // columns, or two or more, give false. For columns [view link, label, edit link], the edit
    // link is the second match and returns false. Other PageColumn types and all non-page columns
    // are ignored.
    public boolean canAddRows()
    {
        boolean hasPageViewOrEditLinkColumn = false;
        for(Column column : columns)
        {
            if(column instanceof PageColumn)
            {
                PageColumn pageColumn = (PageColumn)column;
                PageValueType.Type columnType = pageColumn.getValueType().getType();
                if(columnType == PageValueType.Type.VIEWLINK || columnType == PageValueType.Type.EDITLINK)
                {
                    if(hasPageViewOrEditLinkColumn)
                    {
                        // A second link column settles the answer, so the loop stops here.
                        return false;
                    }
                    hasPageViewOrEditLinkColumn = true;
                }
            }
        }
        return hasPageViewOrEditLinkColumn;
    }

    @Override
    public void clear()
    {
        // A null rows list stays null and is not replaced with an empty list.
        if (rows != null)
        {
            rows.clear();
        }
    }

    @Override
    public Table toMock()
    {
        return null;
    }

    // Compares the id through getId, so a checklist unmarshalled from XML, whose id field is null,
    // equals one whose name was set through setName.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        Checklist checklist = (Checklist)o;
        
        if (leftJustified != checklist.leftJustified) return false;
        if (useLucene != checklist.useLucene) return false;
        if (columns != null ? !columns.equals(checklist.columns) : checklist.columns != null) return false;
        if (description != null ? !description.equals(checklist.description) : checklist.description != null)
            return false;
        if (getId() != null ? !getId().equals(checklist.getId()) : checklist.getId() != null) return false;
        if (maxRows != null ? !maxRows.equals(checklist.maxRows) : checklist.maxRows != null) return false;
        if (name != null ? !name.equals(checklist.name) : checklist.name != null) return false;
        if (rows != null ? !rows.equals(checklist.rows) : checklist.rows != null) return false;
        if (sortType != null ? !sortType.equals(checklist.sortType) : checklist.sortType != null) return false;
        if (style != null ? !style.equals(checklist.style) : checklist.style != null) return false;
        if (templateName != null ? !templateName.equals(checklist.templateName) : checklist.templateName != null)
            return false;
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, including the id read through getId, so checklists that
        // are equal always hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (leftJustified ? 1 : 0);
        result = 31 * result + (useLucene ? 1 : 0);
        result = 31 * result + (maxRows != null ? maxRows.hashCode() : 0);
        result = 31 * result + (templateName != null ? templateName.hashCode() : 0);
        result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
        result = 31 * result + (rows != null ? rows.hashCode() : 0);
        result = 31 * result + (columns != null ? columns.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // By default, reflectionToString leaves out transient fields, so the id does not appear in
        // this output.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public String getTemplateName()
    {
        return templateName;
    } 

    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public boolean isLeftJustified()
    {
        return leftJustified;
    }

    public void setLeftJustified(boolean leftJustified)
    {
        this.leftJustified = leftJustified;
    }

    // Although deprecated, useLucene is still a mapped field and still takes part in equals and
    // hashCode.
    @Deprecated
    public boolean isUseLucene()
    {
        return useLucene;
    }

    @Deprecated
    public void setUseLucene(boolean useLucene)
    {
        this.useLucene = useLucene;
    }

    public List<String> getRows()
    {
        return rows;
    }

    public void setRows(List<String> rows)
    {
        this.rows = rows;
    }
}
