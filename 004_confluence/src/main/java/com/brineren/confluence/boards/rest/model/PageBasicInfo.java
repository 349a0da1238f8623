/*
 * Id and title pair of a page, marshalled under a template root; field access lets JAXB write the
 * package-private fields directly.
 */
package com.brineren.confluence.boards.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageBasicInfo {
    String id;
    String name;

    public PageBasicInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
