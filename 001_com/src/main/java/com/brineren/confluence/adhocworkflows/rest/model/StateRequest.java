/*
 * Request body with three optional strings, bound by JAXB through its fields; any value the client
 * leaves out stays null. The expiry date is kept as text, with no parsing or format check here.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks to change a page's state (name, note) or to set its expiry date.
 */
@XmlRootElement(name = "stateRequest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class StateRequest
{
    private String name;
    private String note;
    private String expiryDate;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
}
