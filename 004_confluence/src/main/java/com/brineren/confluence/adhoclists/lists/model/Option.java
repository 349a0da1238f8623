package com.brineren.confluence.adhoclists.lists.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One choice of a select column: the stored value (a label name or a metadata value) and the text
 * shown for it.
 */
@XmlRootElement(name = "option")
@XmlAccessorType(XmlAccessType.FIELD)
public class Option {

    private String key;
    private String value;

    public Option() {
    }

    public Option(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The text shown, or the key when no text is given.
     */
    public String getValue() {
        return value != null ? value : key;
    }
}
