/*
 * Label column: ties a checklist column to one Confluence label, named by labelName, and hands out
 * a LabelValueType that wraps that label. Header, width, style and read-only state belong to
 * Column. This class adds the label name and a color string. Equality and hashing extend Column's
 * with the label name only.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumnGroup;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.LabelValueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "label")
@XmlAccessorType(XmlAccessType.FIELD)
@ChecklistColumn(typeNameKey = "adhoclists.checklists.designer.column.label.name", typeHintKey = "adhoclists.checklists.designer.column.label.hint", columnGroup = ChecklistColumnGroup.LABELS)
public class LabelColumn extends Column<LabelValueType> {
    private String labelName;
    private String color;

    public LabelColumn() {
    }

    /**
     * The label's name serves as both header and label name.
     */
    public LabelColumn(Label label) {
        this(label.getName(), label.getName());
    }

    public LabelColumn(String header, String labelName) {
        super(header);
        this.labelName = labelName;
    }

    public LabelColumn(String header, String labelName, String width, String style, boolean readOnly) {
        super(header, width, style, readOnly);
        this.labelName = labelName;
    }

    public String getLabelName() {
        return labelName;
    }

    /**
     * Builds a new Label from the name on each call and caches nothing, so a changed labelName
     * shows up on the next call and in getValueType.
     */
    public Label getLabel() {
        return new Label(labelName);
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public LabelValueType getValueType() {
        return new LabelValueType(this.getLabel());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LabelColumn that = (LabelColumn) o;

        // This comparison handles null: two null names match, but a null and a non-null name do
        // not. Color is not compared, so two columns that differ only in color are equal.
        if (labelName != null ? !labelName.equals(that.labelName) : that.labelName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same fields that equals compares, so equal columns hash alike. A null name
        // adds 0.
        result = 31 * result + (labelName != null ? labelName.hashCode() : 0);
        return result;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
