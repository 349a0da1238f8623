/*
 * Wraps a list of spaces so that it serializes as one object with a spaces field rather than as a
 * bare array.
 */
package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestSpacesList  {

    private List<RestSpace> spaces;

    public List<RestSpace> getSpaces() {
        return spaces;
    }
    public void setSpaces(List<RestSpace> spaces) { this.spaces = spaces; }
}
