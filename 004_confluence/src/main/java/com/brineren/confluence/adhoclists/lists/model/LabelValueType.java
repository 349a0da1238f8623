/*
 * Wraps a single Confluence label. getLabelCssClass builds a CSS class name by appending "_label"
 * to the label's string form, so it needs a non-null label.
 */
package com.brineren.confluence.adhoclists.lists.model;

import com.atlassian.confluence.labels.Label;

public class LabelValueType implements ValueType
{
    private Label label;

    public LabelValueType(Label label)
    {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }

    public String getLabelCssClass() {
        return label.toString() + "_label";
    }

}
