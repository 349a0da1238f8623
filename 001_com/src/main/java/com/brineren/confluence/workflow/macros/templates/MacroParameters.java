package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed lookups over the macro parameter map, plus page helpers over the render context. Which of
 * the two is set depends on the constructor; calling the other side fails.
 */
public class MacroParameters {

    private Map parameters;
    private RenderContext renderContext;

    /**
     * The throws clause is declared, but nothing here throws.
     */
    public MacroParameters(Map parameters, RenderContext renderContext) throws MacroException {
        this.parameters = parameters;
        this.renderContext = renderContext;
    }

    /**
     * renderContext stays null, so the page methods throw MacroException, since null is not a
     * PageContext.
     */
    public MacroParameters(Map parameters) throws MacroException {
        this.parameters = parameters;
    }

    /**
     * parameters stays null, so every value getter throws NullPointerException.
     */
    public MacroParameters(RenderContext renderContext) throws MacroException {
        this.renderContext = renderContext;
    }

    /**
     * Return, as a string, the first non-null value associated to any of the keys. Throws macro exception if that
     *  value is blank or missing and if mandatory is true, otherwise it is returned as is.
     * 
     * @param keys
     * @param mandatory
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public String get(String[] keys, boolean mandatory) throws MacroException {
        String value = null;

        // The loop stops at the first key mapped to non-null. Values are cast to String, so a
        // value of another type throws ClassCastException.
        for (int i = 0; value == null && i < keys.length; i++) {
            String key = keys[i];
            value = ((String) parameters.get(key));
        }

        // The blank check runs after the search. When mandatory, "" or whitespace fails even if
        // the key is present. Otherwise the blank value is returned as is.
        if (!StringUtils.isNotBlank(value) && mandatory) {
            throw new MacroException("Must provide a value for parameter " + getFirstParamName(keys));
        }

        return value;
    }

    // The first macro parameter does not have a name (i.e. parameter at position 0), so return empty instead.
    private String getFirstParamName(String[] keys) {
        // Example: keys {"0"} give an empty name and keys {"title"} give "'title'". Only the first
        // key is named, even if a later key was the one looked up.
        return keys[0].equals("0") ? "" : "'" + keys[0] + "'";
    }


    /**
     * Return, as a string, the value associated to a key. Throws macro exception if the key has no associated non-blank
     *  value and if mandatory is true.
     * 
     * @param key
     * @param mandatory
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public String get(String key, boolean mandatory) throws MacroException {
        return get(new String[] { key }, mandatory);
    }

    /**
     * Return, as a string, the value associated to a key. Will return null if the key or value doesn't exist.
     * 
     * @param key
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public String get(String key) throws MacroException {
        return get(key, false);
    }

    /**
     * Return, as a string, the first non-null value associated to any of the keys. Returns null if none of the keys
     *  or values exist.
     * 
     * @param keys
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public String get(String[] keys) throws MacroException {
        return get(keys, false);
    }

    /**
     * Return, as a string, the first non-null value associated to any of the keys. If that value is blank or
     *  missing, then default is returned.
     * 
     * @param keys
     * @param defaultValue
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public String get(String[] keys, String defaultValue) throws MacroException {
        String value = get(keys, false);

        // Whitespace-only values count as missing and yield the default.
        if (!StringUtils.isNotBlank(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Return, as a string, the value associated to a key. If key has no associated non-blank value, then default
     *  is returned.
     * 
     * @param key
     * @param defaultValue
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public String get(String key, String defaultValue) throws MacroException {
        return get(new String[] { key }, defaultValue);
    }


    // Integer parameters


    /**
     * Return, as an int, the first non-null value associated with any of the keys. Throws macro exception if that
     *  value is blank or missing and if mandatory is true, otherwise 0 is returned.
     * 
     * @param keys
     * @param mandatory
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public int getInt(String[] keys, boolean mandatory) throws MacroException {
        // A mandatory blank value has already thrown inside get, so only optional blanks reach the
        // 0 below.
        String value = get(keys, mandatory);

        if (!StringUtils.isNotBlank(value)) {
            return 0;
        } else {
            try {
                // parseInt rejects surrounding spaces, so " 5" throws. Values outside the int
                // range throw too.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new MacroException("Expected a numeric value for parameter " + getFirstParamName(keys)
                                                 + " + but got " + value);
            }
        }
    }

    /**
     * Return, as an int, the first non-null value associated with any of the keys. If that value is blank or
     *  missing, then default is returned.
     * 
     * @param keys
     * @param defaultValue
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public int getInt(String[] keys, int defaultValue) throws MacroException {
        String value = get(keys, false);

        if (!StringUtils.isNotBlank(value)) {
            return defaultValue;
        } else {
            try {
                // Same parsing rules as getInt with mandatory: a non-numeric value throws instead
                // of falling back to the default.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new MacroException("Expected a numeric value for parameter " + getFirstParamName(keys)
                                                 + " + but got " + value);
            }
        }
    }

    // Flag parameters

    /**
     * Return, as a boolean, the flag value, given the set of possible keys. If the flag is not present then false
     *  is returned.
     * 
     * @param keys
     * @param mandatory
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public boolean getFlag(String[] keys, boolean mandatory) throws MacroException {
        // When mandatory, a blank or missing flag throws before the comparison.
        String flag = get(keys, mandatory);

        // Rule : absence of a flag is the same as false.
        return Boolean.TRUE.toString().equalsIgnoreCase(flag);
    }

    /**
     * Return, as a boolean, the flag value. If the flag is not present then false is returned.
     * 
     * @param key
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public boolean getFlag(String key) throws MacroException {
        return getFlag(new String[] { key }, false);
    }

    /**
     * Return, as a boolean, the flag value, given the set of possible keys. If the flag is not present then false
     *  is returned.
     * 
     * @param keys
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public boolean getFlag(String[] keys) throws MacroException {
        return getFlag(keys, false);
    }

    /**
     * Return, as a boolean, the flag value, given the set of possible keys. If the flag is not present then
     *  the given default flag value is returned.
     * 
     * @param keys
     * @param defaultFlag
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public boolean getFlagWithDefault(String[] keys, boolean defaultFlag) throws MacroException {
        String flag = get(keys, false);

        if (!StringUtils.isNotBlank(flag)) {
            // Only a blank or missing flag takes the default.
            return defaultFlag;
        } else {
            // A present value other than "true", such as "yes" or "1", gives false, not the
            // default.
            return Boolean.TRUE.toString().equalsIgnoreCase(flag);
        }
    }

    /**
     * Return, as a boolean, the flag value. If the flag is not present then the given default flag value is
     *  returned.
     * 
     * @param key
     * @param defaultFlag
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    public boolean getFlagWithDefault(String key, boolean defaultFlag) throws MacroException {
        return getFlagWithDefault(new String[] { key }, defaultFlag);
    }

    // Page information

    public PageContext getPageContext() throws MacroException {
        if (renderContext instanceof PageContext) {
            return (PageContext) renderContext;
        } else {
            throw new MacroException("this macro only works within a page or blog post context");
        }
    }

    public AbstractPage getAbstractPage() throws MacroException {
        // A non-page entity yields null instead of an exception, so getPage and getBlogPost then
        // fail with MacroException.
        return (getPageContext().getEntity() instanceof AbstractPage ? (AbstractPage) getPageContext().getEntity()
                : null);
    }

    public Page getPage() throws MacroException {
        AbstractPage page = getAbstractPage();

        if (page instanceof Page) {
            return (Page) page;
        } else {
            throw new MacroException("this macro only works within a page");
        }
    }

    public BlogPost getBlogPost() throws MacroException {
        AbstractPage page = getAbstractPage();

        if (page instanceof BlogPost) {
            return (BlogPost) page;
        } else {
            throw new MacroException("this macro only works within a blog post");
        }
    }

}
