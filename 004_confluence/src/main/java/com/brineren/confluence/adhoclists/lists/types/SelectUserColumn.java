/*
 * User column: carries a user group name and a value name, and produces a MetadataValueType keyed
 * by the value name. It has no ChecklistColumn annotation, so Types.getTypeOptions leaves it out
 * of the designer list.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.MetadataValueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectUserColumn extends Column<MetadataValueType> {
    private String userGroupName;
    private String valueName;

    public SelectUserColumn() {
    }

    public SelectUserColumn(String header, String userGroupName, String valueName) {
        super(header);
        this.userGroupName = userGroupName;
        this.valueName = valueName;
    }

    /**
     * No group is set, and the header doubles as the value name.
     */
    public SelectUserColumn(String header) {
        this(header, null, header);
    }

    @Override
    public MetadataValueType getValueType() {
        return new MetadataValueType(valueName);
    }

    /**
     * There is no setter. The field is filled by a constructor or directly by JAXB through FIELD
     * access.
     */
    public String getUserGroupName() {
        return userGroupName;
    }
}
