/*
 * Describes a user in REST responses: login name, role name, full name, picture URL and a
 * shortened display name. The full constructor derives shortName from fullName by cutting it at 30
 * characters. The DocumentationExample annotations give sample values for the generated API
 * documentation.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.webcohesion.enunciate.metadata.DocumentationExample;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class User
{
    /**
     * Private copy of the same 30-character limit used for approval names.
     */
    private static final int MAX_NAME_LENGTH = 30;

    @DocumentationExample(value = "user_1", value2 = "user_2")
    String name;

    @DocumentationExample(value = "Project Manager", value2 = "QA Engineer")
    String rolename;

    /**
     * Derived from fullName, not from name, even though its sample values look like login names.
     */
    @DocumentationExample(value = "user_1", value2 = "user_2")
    String shortName;
    
    @DocumentationExample(value = "User One", value2 = "User Two")
	String fullName;
    
    @DocumentationExample(value ="/images/icons/profilepics/user1.png", value2 = "/images/icons/profilepics/user2.png")
    String pictureUrl;

    public User() {

    }

    public User(String name, String rolename, String fullName, String pictureUrl) {

        this.name = name;
        this.rolename = rolename;
        this.fullName = fullName;
        this.pictureUrl = pictureUrl;

        // fullName must be non-null. A 40-character full name becomes its first 30 characters plus
        // "...", while a full name of 30 characters or fewer is kept as is. setFullName does not
        // recompute shortName.
        if(fullName.length() > MAX_NAME_LENGTH)
            this.shortName = fullName.substring(0, MAX_NAME_LENGTH) + "...";
        else
            this.shortName = fullName;
    }
	
	public String getName() {
		return name;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getShortName() {
		return shortName;
	}

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    @Override
    public String toString() {
        // Includes all five fields, and null values print as "null".
        return "User [name=" + name + ", rolename=" + rolename + ", "
                + "shortName=" + shortName + ", fullName=" + fullName
                + ", pictureUrl=" + pictureUrl + "]";
    }


}
