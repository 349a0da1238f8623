/*
 * Request body for a parameter form: a list of id and value pairs, bound by JAXB through their
 * fields.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The values of a workflow parameter form, one field per parameter.
 */
@XmlRootElement(name = "formRequest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class FormRequest
{
    /**
     * Starts empty, so a request without fields gives an empty list rather than null, unless
     * setFields is passed null.
     */
    private List<Field> fields = new ArrayList<Field>();

    public List<Field> getFields() { return fields; }
    public void setFields(List<Field> fields) { this.fields = fields; }

    /**
     * Annotated on its own so that JAXB binds the id and value fields of each entry directly.
     */
    @XmlAccessorType(value = XmlAccessType.FIELD)
    public static class Field
    {
        private String id;
        private String value;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
