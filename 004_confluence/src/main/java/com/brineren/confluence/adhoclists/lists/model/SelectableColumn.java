/*
 * Holds the option list shared by select-style columns. Subclasses fix the value type, and the
 * list is serialised as the "options" element.
 */
package com.brineren.confluence.adhoclists.lists.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A column whose cells take one of a fixed list of options.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SelectableColumn<T extends ValueType> extends Column<T> {

    @XmlElement(name = "options")
    private List<Option> options = new ArrayList<Option>();

    public SelectableColumn() {
    }

    public SelectableColumn(String header) {
        super(header);
    }

    /**
     * Returns the held list itself, not a copy, so options are added to it in place. It starts
     * empty.
     */
    public List<Option> getOptions() {
        return options;
    }
}
