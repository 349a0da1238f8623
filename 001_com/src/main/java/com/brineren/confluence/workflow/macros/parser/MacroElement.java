/*
 * Common contract for parsed markup nodes: toMacro rebuilds markup, and toString(int) gives debug
 * output.
 */
package com.brineren.confluence.workflow.macros.parser;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public interface MacroElement extends Serializable {
    
    public String toMacro();
    
    public String toString(int indent);
    
}
