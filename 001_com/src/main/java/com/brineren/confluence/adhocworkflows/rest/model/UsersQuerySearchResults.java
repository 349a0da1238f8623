/*
 * Holds a page of user search results plus a total count. The list appears as "result" in both XML
 * and JSON. toString joins the string forms of the entries.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonProperty;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class UsersQuerySearchResults {

    @XmlElement(name = "result")
    @JsonProperty(value = "result")
    public List<UserSearchResult> results = new ArrayList<UserSearchResult>(0);
    
    @XmlElement(name = "totalSize")
    public int totalSize = 0;

    @Override
    public String toString() {

        StringBuilder b = new StringBuilder();
                
        Iterator<UserSearchResult> iterator = results.iterator();
        // The separator is appended only when more entries follow, so there is no trailing ", ".
        // An empty list gives "".
        while (iterator.hasNext()) {
            UserSearchResult result = iterator.next();
            b.append(result.toString()).append(iterator.hasNext() ? ", " : "");
        }
        return b.toString();
    }
}
