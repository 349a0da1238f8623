/*
 * Describes one user hit from a user search, with public fields that are serialized as they are.
 * In both XML and JSON, the userType field appears under the name "type".
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.rest.model.Link;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonProperty;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class UserSearchResult {

    public String id;
    public String username;
    /**
     * Renamed for both binders so that XML and JSON agree on "type".
     */
    @XmlElement(name = "type")
    @JsonProperty(value = "type")
    public String userType;
    public String title;
    public Link thumbnailLink;
    
    @Override
    public String toString() {
        // Leaves out thumbnailLink.
        return "UserSearchResult [id=" + id + ", username=" + username + ", type=" + userType + ", title=" + title + "]";
    }
}
