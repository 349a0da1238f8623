/*
 * An abstract base for list columns, parameterised by the ValueType that describes their values.
 * Each instance holds a header, width, style and a read-only flag. The key and the type name both
 * come from the subclass's XmlRootElement name, falling back to "column". The effective read-only
 * state, the input-column test and the header hint key also consult the subclass's ChecklistColumn
 * annotation. equals and hashCode cover only the four instance fields.
 */
package com.brineren.confluence.adhoclists.lists.model;

import com.opensymphony.util.TextUtils;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class Column<T extends ValueType>
{
    /**
     * The key depends only on the runtime class, so every constructor path, the no-argument one
     * included, gives it the same value that getType returns.
     */
    public Column()
    {
        // Use the root element name specified by annotation, else fall back to a generic "column" identifier
        final XmlRootElement annotation = getClass().getAnnotation(XmlRootElement.class);
        if (annotation == null)
        {
            this.key = "column";
        }
        else
        {
            this.key = annotation.name();
        }
    }

    public Column(final String header)
    {
        this();
        
        // A null header leaves the field at its default of null, so this early return does not
        // change the result.
        if (header == null)
        {
            return;
        }
        
        this.header = header;
    }

    protected Column(final String header, final String width, final String style, final boolean readOnly)
    {
        this(header);

        this.width = width;
        this.style = style;
        this.readOnly = readOnly;
    }

    /**
     * Each subclass supplies the value type that describes what its cells hold.
     */
    public abstract T getValueType();

    private String header;
    private String width;
    private String style;
    private boolean readOnly;

    /**
     * The key is transient and is filled by the constructor, never by a setter.
     */
    private transient String key;

    public String getHeader()
    {
        return header;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    public String getWidth()
    {
        return width;
    }

    public void setWidth(String width)
    {
        this.width = width;
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    /**
     * Read-only is true if either the class annotation or the instance flag says so. For example,
     * an annotation with readOnly=false and the field set to true gives true.
     */
    public boolean isReadOnly()
    {
        final ChecklistColumn annotation = getClass().getAnnotation(ChecklistColumn.class);
        return annotation != null && annotation.readOnly() || readOnly;
    }

    @XmlTransient
    public boolean isInputColumn(){
        final ChecklistColumn annotation = getClass().getAnnotation(ChecklistColumn.class);
        return annotation == null || !annotation.readOnly();
    }

    @XmlTransient
    public String getHeaderDescriptionKey(){
        final ChecklistColumn annotation = getClass().getAnnotation(ChecklistColumn.class);
        // The annotation's default of "" is treated as absent, so this returns null unless a real
        // key was given.
        if (annotation != null && annotation.headerHintKey() != null && annotation.headerHintKey().length() != 0){
            return annotation.headerHintKey();
        }
        return null;
    }

    /**
     * True when width or style is non-empty, or when an input column has its own read-only flag
     * set. Read-only that comes only from the annotation does not count here.
     */
    public boolean hasDetails() {
        return TextUtils.stringSet(width) || TextUtils.stringSet(style) || (isInputColumn() && readOnly);
    }
    
	public String getKey() {
		return this.key;
	}

    /**
     * Uses the same fallback as the constructor, so getType and getKey agree for any one class.
     */
    public static String getTypeStatic(final Class columnClass)
    {
        // Use the root element name specified by annotation, else fall back to a generic "column" identifier
        final XmlRootElement annotation = (XmlRootElement) columnClass.getAnnotation(XmlRootElement.class);
        if (annotation == null)
        {
            return "column";
        }
        else
        {
            return annotation.name();
        }
    }

    public String getType()
    {
        return getTypeStatic(this.getClass());
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Exact class equality means columns of different subclasses are never equal, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        Column column = (Column) o;

        // Only the base fields are compared. key follows from the class, and any fields a subclass
        // adds are not checked here.
        if (readOnly != column.readOnly) return false;
        if (header != null ? !header.equals(column.header) : column.header != null) return false;
        if (style != null ? !style.equals(column.style) : column.style != null) return false;
        if (width != null ? !width.equals(column.width) : column.width != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = header != null ? header.hashCode() : 0;
        result = 31 * result + (width != null ? width.hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
