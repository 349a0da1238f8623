/*
 * Leaf holding the raw text between macros, with escape backslashes kept, so toMacro reproduces
 * the input. getEscapedText strips the escapes and is left out of JSON by both Jackson annotation
 * sets.
 */
package com.brineren.confluence.workflow.macros.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MacroText implements MacroElement {
    
    private static final String ALL_ESCAPED_TOKENS = "{}|=";
    
    public String text;
    
    public MacroText() {}
    
    public MacroText(String text) {
        this.text = text;
    }
    
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public String getEscapedText() {
        return removeEscapedChars(text);
    }
    
    @Override
    public String toMacro() {
        return text;
    }

    @Override
    public String toString(int indent) {
        // The replacement string is a backslash then 'n', so line breaks print as a literal \n
        // inside the CDATA wrapper.
        return "<![CDATA[" + text.replaceAll("\n", "\\\\n") + "]]>";
    }
    
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * Removes the escape chars '\' in front of escaped tokens and keeps the escape for those
     * tokens which aren't {@code ALL_ESCAPED_TOKENS}.
     * 
     * @param str
     * @return 
     */
    private static String removeEscapedChars(String str) {
        
        // Example: "a\{b\:c" becomes "a{b\:c", since ':' is not in the class.
        return str.replaceAll("\\\\([{}|=])", "$1");
    }

}
