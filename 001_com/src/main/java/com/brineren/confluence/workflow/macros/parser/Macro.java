/*
 * Models one parsed brace-delimited macro as a name, a map of attributes and an optional body of
 * nested elements. toMacro turns the tree back into markup and toString(int) gives a bracketed
 * debug form. The Jackson annotations, in both the fasterxml and codehaus sets, tag each body
 * element with a "type" property of "macro" or "macro-text", so a mixed body list can be written
 * to and read from JSON as the right subclasses.
 */
package com.brineren.confluence.workflow.macros.parser;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public class Macro implements MacroElement {
    
    /**
     * MacroParser scans and splits on these tokens, and toMacro writes the brace, colon and bar
     * tokens back out.
     */
    public static final char TOKEN_MACRO_START = '{';
    public static final char TOKEN_MACRO_END = '}';
    public static final char TOKEN_ATTRIBUTE_START = ':';
    public static final char TOKEN_ATTRIBUTE_SEPARATOR = '|';
    public static final char TOKEN_ATTRIBUTE_EQUALS = '=';
    
    /**
     * Key under which the parser stores the first attribute that has no '='; toMacro writes its
     * value first and without a key.
     */
    public static final String ATTRIBUTE_DEFAULT = "name";

    public String name;
    public Map<String, String> attributes;
    
    
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({ 
        @JsonSubTypes.Type(value = Macro.class, name = "macro"), 
        @JsonSubTypes.Type(value = MacroText.class, name = "macro-text") 
     })
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes({ 
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Macro.class, name = "macro"), 
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = MacroText.class, name = "macro-text") 
    })
    public List<MacroElement> body;

    @Override
    public String toMacro() {
        StringBuilder builder = new StringBuilder();
        
        builder
            .append(Macro.TOKEN_MACRO_START)
            .append(name);
        
        // Example: name "panel", attributes {name=Info, color=red}. The filter leaves
        // ["color=red"], the default value is inserted at index 0 to give ["Info", "color=red"],
        // and the output starts "{panel:Info|color=red}". The other pairs keep the map's iteration
        // order, which is insertion order for maps built by MacroParser.
        if (attributes != null && !attributes.isEmpty()) {
            builder.append(Macro.TOKEN_ATTRIBUTE_START);
            List<String> attrs = attributes.keySet().stream()
                .filter(key -> !key.equals(ATTRIBUTE_DEFAULT))
                .map(key -> key + '=' + attributes.get(key))
                .collect(Collectors.toList());
            
            if (attributes.containsKey(ATTRIBUTE_DEFAULT)) {
                attrs.add(0, attributes.get(ATTRIBUTE_DEFAULT));
            }
            
            builder.append(StringUtils.join(attrs, TOKEN_ATTRIBUTE_SEPARATOR));
        }
        
        builder
            .append(Macro.TOKEN_MACRO_END);
        
        // A null body writes no closing tag, but an empty list still writes "{name}". This mirrors
        // the parser, which leaves body null when no close tag was found and sets an empty list
        // when the close tag follows at once.
        if (body != null) {
            body.stream().forEach(elem -> builder.append(elem.toMacro()));
            
            builder
                .append(Macro.TOKEN_MACRO_START)
                .append(name)
                .append(Macro.TOKEN_MACRO_END);
                
        }
        
        return builder.toString();
    }

    @Override
    public String toString(int indent) {
        StringBuilder builder = new StringBuilder();

        builder.append("MACRO>").append(name);
        
        // An empty map still prints "()"; only a null map omits the parentheses.
        if (attributes != null) {
            List<String> attrs = attributes.keySet().stream()
                .map(key -> key + '=' + attributes.get(key))
                .collect(Collectors.toList());
           
            builder.append("(")
                .append(StringUtils.join(attrs, ","))
                .append(")");
        }
        
        if (body != null) {
            builder.append(body.stream().map(elem -> elem.toString(indent + 2)).collect(Collectors.toList()));
        }
        
        return builder.toString();
    }
    
    @Override
    public String toString() {
        return toString(0);
    }
}
