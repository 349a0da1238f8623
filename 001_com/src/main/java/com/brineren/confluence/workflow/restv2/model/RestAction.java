/*
 * Field-access holder for an action's name and body, bound by JAXB through its public fields; JAXB
 * needs the no-argument constructor.
 */
package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestAction {
    public String name;
    public String body;

    public RestAction() {}
    public RestAction(String name) {
        this.name = name;
    }
}
