/*
 * JAXB-mapped listing with root element "listing" that describes a table by id, space key, name,
 * description and wizard, and can carry the full table and a mock copy of it. Access is by field,
 * so description and wizard are serialized even though they have no getters.
 */
package com.brineren.confluence.adhoclists.rest.model;

import com.brineren.confluence.adhoclists.model.Table;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="listing")
@XmlAccessorType(XmlAccessType.FIELD)
public class TableListing
{
    long id;

    String spaceKey;
    String name;

    Table table;

    Table mock;

    String description;

    String wizard;

    public TableListing()
    {
    }

    /**
     * Sets only the identifying fields; table, mock, description and wizard stay null.
     */
    public TableListing(long id, String spaceKey, String name)
    {
        this.spaceKey = spaceKey;
        this.id = id;
        this.name = name;
    }

    /**
     * Copies name and description from the table and stores table.toMock() as the mock, while
     * spaceKey stays null. The table must not be null, because its getters are called at once.
     */
    public TableListing(long id, Table table)
    {
        this.name = table.getName();
        this.id = id;
        this.table = table;
        this.description = table.getDescription();
        this.mock = table.toMock();
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Table getTable()
    {
        return table;
    }

    public void setTable(Table table)
    {
        this.table = table;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    public Table getMock()
    {
        return mock;
    }

    public void setMock(Table mock)
    {
        this.mock = mock;
    }

    public void setWizard(String wizard) {
        this.wizard = wizard;
    }
}
