/*
 * Wraps a string array for JAXB field access, with a Negated subclass that adds a flag defaulting
 * to false.
 */
package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.ArrayUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestItemList {
    
    public String[] items;
    
    public RestItemList() {}

    public RestItemList(String[] items) {
        this.items = items;
    }
    
    /**
     * Returns null for a null or zero-length array and this object otherwise, so callers can drop
     * an empty list in one expression.
     */
    public RestItemList verifyContentValid() {
        return ArrayUtils.isEmpty(this.items) ? null : this;
    }
    
    @XmlAccessorType(XmlAccessType.FIELD)
    static public class Negated extends RestItemList {
        
        public Boolean negate = false;
        
        public Negated() {}

        public Negated(String[] items) {
            this.items = items;
        }

        /**
         * Passing null here replaces the false default with null.
         */
        public Negated(String[] items, Boolean negate) {
            this.items = items;
            this.negate = negate;
        }
    }
}
