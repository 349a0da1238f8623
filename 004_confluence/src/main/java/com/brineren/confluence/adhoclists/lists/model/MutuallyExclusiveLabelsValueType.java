/*
 * Describes a choice among options whose keys are stored as labels, so at most one of them is
 * meant to be reported as selected. The constructor turns each option key into a Label, in option
 * order.
 */
package com.brineren.confluence.adhoclists.lists.model;

import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.List;

public class MutuallyExclusiveLabelsValueType implements ValueType
{
    private List<Option> options;
    private List<Label> labels;

    public MutuallyExclusiveLabelsValueType(List<Option> options)
    {
        this.options = options;
        labels = new ArrayList<Label>();
        for (Option option : options)
        {
            Label label = new Label(option.getKey());
            labels.add(label);
        }
    }

    /**
     * Returns the first label, in option order, that appears in the given list, or null if none
     * does. For options [a, b] and page labels [b, a], the result is a.
     */
    public Label getSelected(List<Label> labels)
    {
        for (Label label : this.labels)
        {
            if (labels.contains(label))
            {
                return label;
            }
        }
        return null;
    }

    public List<Option> getOptions()
    {
        return options;
    }
}
