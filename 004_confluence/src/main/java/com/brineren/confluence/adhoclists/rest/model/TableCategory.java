package com.brineren.confluence.adhoclists.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A category of the board exchange: its key (used in the listing path), title and description.
 */
@XmlRootElement(name = "category")
@XmlAccessorType(XmlAccessType.FIELD)
public class TableCategory {

    private String key;
    private String title;
    private String description;

    public TableCategory() {
    }

    public TableCategory(String key, String title, String description) {
        this.key = key;
        this.title = title;
        this.description = description;
    }
}
