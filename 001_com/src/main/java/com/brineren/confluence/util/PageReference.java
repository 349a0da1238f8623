package com.brineren.confluence.util;

/**
 * This class provides the methods to parse an object reference of the format "SPACE:PAGE:ATTRIBUTENAME".
 */
public class PageReference {

    private String spaceKey;
    private final String pageName;
    private String attribute;

    /**
     * Creates a page reference in the current space.
     * @param pageName the name of the page.
     */
    private PageReference(String pageName) {
        this.pageName = pageName;
    }
	
    /**
     * Creates a page reference in the given space.
     * @param spaceKey the space key.
     * @param pageName the name of the page.
     * @param attribute name of the attribute
     */
    private PageReference(String spaceKey, String pageName, String attribute) {
        this.spaceKey = spaceKey;
        this.pageName = pageName;
        this.attribute = attribute;
    }

    /**
     * "Home" gives only a page name, and "DOC:Home" gives space DOC and page Home.
     * "DOC:Home:status" adds attribute status, while "DOC:Home:" leaves the attribute null. A
     * leading colon gives all-null fields.
     */
    public static PageReference parse(String reference) {
        int nameix = reference.indexOf(":");
        String valueName = null;
        if (nameix < 0) {
            return new PageReference(reference);
        } else if (nameix == 0 || reference.length() == 1) { // name cannot be empty
            return new PageReference(null, null, null); //creates an empty PageReference
        }

        String spaceKey;
        String pageTitle;
        int ix = reference.indexOf(':', nameix + 1);
        // Seek for an optional attribute when a colon is suspected to delimit it (format: SPACE:PAGE:ATTRIBUTENAME)
        if(!(ix < nameix)){
            spaceKey = reference.substring(0,nameix);
            pageTitle = reference.substring(nameix+1,ix);
            if (reference.length() > ix + 1) {
                valueName = reference.substring(ix+1);
            }
        } else {
            spaceKey = reference.substring(0, nameix);
            pageTitle = reference.substring(nameix + 1);
        }
        return new PageReference(spaceKey, pageTitle, valueName);
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getPageName() {
        return pageName;
    }

    public String getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (spaceKey != null) {
            sb.append(spaceKey).append(':');
        }
        sb.append(pageName);
        if (attribute != null) {
            sb.append(':').append(attribute);
        }
        return sb.toString();
    }
}
