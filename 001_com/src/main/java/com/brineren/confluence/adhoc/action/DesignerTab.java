/*
 * Lists the designer's tabs, each with a URL name and a message key for its label. parse maps a
 * request parameter back to a tab.
 */
package com.brineren.confluence.adhoc.action;

public enum DesignerTab {
    STATES("states", "brineren.awp.designer.tab.states"),
    TRIGGERS("triggers", "brineren.awp.designer.tab.triggers"),
    MARKUP("markup", "brineren.awp.designer.tab.markup");
    
    private String name;
    private String textKey;
    
    private DesignerTab(String name, String textKey){
        this.name = name;
        this.textKey = textKey;
    }
    
    public String getTextKey() {
        return textKey;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * The match is exact and case-sensitive, and any miss falls back to STATES. For example,
     * "markup" gives MARKUP, while "Markup", an empty string or null give STATES; a null name
     * causes no error because equals is called on the stored name.
     */
    public static DesignerTab parse(String name){
        for (DesignerTab value : DesignerTab.values()) {
            if (value.getName().equals(name))
                return value;
        }
        return DesignerTab.STATES; // default
    }
}
