/*
 * Wraps a macro's raw parameter map and render context and offers typed lookups: strings with
 * alternative keys, mandatory checks and defaults, integers, boolean flags, and the current page.
 * All string and number lookups go through get(String[], boolean), which tries the keys in order.
 * The page accessors check the context type and throw MacroException when the macro is not inside
 * a page.
 */
package com.brineren.confluence.adhoclists.lists.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public class MacroParameters {

    /**
     * Raw map whose values are cast to String per key, so a value of another type throws
     * ClassCastException.
     */
    private Map parameters;
    private RenderContext renderContext;

    public MacroParameters(Map parameters, RenderContext context) throws MacroException {
        this.parameters = parameters;
        this.renderContext = context;
    }

    public String get(String[] keys, boolean mandatory) throws MacroException {
        // try each key, in order until finding a value
        String value = null;
        // Stops at the first non-null value, even an empty one: with spacekey "" and space "ABC",
        // the keys {spacekey, space} return "".
        for (int i = 0; value == null && i < keys.length; i++) {
            String key = keys[i];
            value = (String) parameters.get(key);
        }

        // Only a mandatory lookup fails on an unset value; an optional lookup returns the value as
        // found, which may be null or empty.
        if (!TextUtils.stringSet(value) && mandatory) {
            throw new MacroException("Must provide a value for parameter " + getFirstParamName(keys));
        }
        return value;
    }

    private String getFirstParamName(String[] keys) {
        // The positional key 0 is left unnamed in messages; any other key is quoted, for example
        // 'depth'.
        return keys[0].equals("0") ? "" : "'" + keys[0] + "'";
    }

    public String get(String key, boolean mandatory) throws MacroException {
        return get(new String[]{key}, mandatory);
    }

    public String get(String key) throws MacroException {
        return get(key, false);
    }

    public String get(String[] keys) throws MacroException {
        return get(keys, false);
    }

    public String get(String[] keys, String defaultValue) throws MacroException {
        String value = get(keys, false);
        return !TextUtils.stringSet(value) ? defaultValue : value;
    }

    public String get(String key, String defaultValue) throws MacroException {
        return get(new String[]{key}, defaultValue);
    }

    public int getInt(String[] keys, boolean mandatory) throws MacroException {
        String value = get(keys, mandatory);
        // When the value is not mandatory, a missing value gives 0 instead of an error.
        if (!TextUtils.stringSet(value)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new MacroException("Expected a numeric value for parameter " + getFirstParamName(keys) + " + but got " + value);
            }
        }
    }

    public int getInt(String[] keys, int defaultValue) throws MacroException {
        String value = get(keys, false);
        // A missing or empty value gives defaultValue, while "abc" throws MacroException naming
        // the first key.
        if (!TextUtils.stringSet(value)) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new MacroException("Expected a numeric value for parameter " + getFirstParamName(keys) + " + but got " + value);
            }
        }
    }

    public int getInt(String key, int defaultValue) throws MacroException {
        return getInt(new String[]{key}, defaultValue);
    }

    public boolean getFlagWithDefault(String[] keys, boolean defaultValue) throws MacroException {
        String flag = get(keys, false);
        // Only a case-insensitive "true" gives true; a set value such as "yes" or "1" gives false,
        // not the default.
        return !TextUtils.stringSet(flag) ? defaultValue : Boolean.TRUE.toString().equalsIgnoreCase(flag);
    }

    public boolean getFlagWithDefault(String key, boolean defaultValue) throws MacroException {
        return getFlagWithDefault(new String[]{key}, defaultValue);
    }

    public PageContext getPageContext() throws MacroException {
        if (!(renderContext instanceof PageContext)) {
            throw new MacroException("this macro only works within a page or blog post context");
        }
        return (PageContext) renderContext;
    }

    public AbstractPage getAbstractPage() throws MacroException {
        // Assumes the entity is an AbstractPage; a null entity makes this return null.
        return (AbstractPage) getPageContext().getEntity();
    }

    public Page getPage() throws MacroException {
        AbstractPage page = getAbstractPage();
        // A blog post or a null page fails here with MacroException.
        if (!(page instanceof Page)) {
            throw new MacroException("this macro only works within a page");
        }
        return (Page) page;
    }
}
