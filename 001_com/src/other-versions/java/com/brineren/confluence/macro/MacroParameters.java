package com.brineren.confluence.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

/**
 * Alias-aware, typed view over a macro's parameter map and render context. Each constructor leaves
 * the other field null. Parameter lookups then throw NullPointerException, and getPageContext
 * throws MacroException.
 */
public class MacroParameters {
    private Map parameters;
    private RenderContext renderContext;

    public MacroParameters(Map parameters, RenderContext renderContext) throws MacroException {
        this.parameters = parameters;
        this.renderContext = renderContext;
    }

    public MacroParameters(Map parameters) throws MacroException {
        this.parameters = parameters;
    }

    public MacroParameters(RenderContext renderContext) throws MacroException {
        this.renderContext = renderContext;
    }

    /** Get the value of a parameter with one of the given names; the first name that has a value wins. */
    public String get(String[] names, boolean isRequired) throws MacroException {
        String val = null;
        // The loop stops at the first non-null value, not the first non-blank one. With names
        // {"0", "title"} and "0" mapped to "", the empty string wins and "title" is never read.
        for (int i = 0; val == null && i < names.length; i++) {
            String name = names[i];
            // Values must be Strings; any other type throws ClassCastException.
            val = (String) parameters.get(name);
        }
        // Blank counts as missing only when isRequired. Otherwise null or blank goes back to the
        // caller unchanged.
        if (!TextUtils.stringSet(val) && isRequired)
            throw new MacroException("Must provide a value for parameter " + getFirstParamName(names));
        return val;
    }

    /**
     * Messages name only the first alias, so list the canonical name first. A leading "0" yields
     * an empty name.
     */
    private String getFirstParamName(String[] names) {
        // by convention, parameters set can include a "0" value to include a zero-position parameter
        if (names[0].equals("0"))
            return "";
        else
            return "'" + names[0] + "'";
    }

    /** Get the value of a parameter with the given name. */
    public String get(String name, boolean isRequired) throws MacroException {
        return get(new String[] { name }, isRequired);
    }

    /** Get the value of a parameter with the given name. */
    public String get(String name) throws MacroException {
        return get(name, false);
    }

    /** Get the value of a parameter with one of the given names. */
    public String get(String[] names) throws MacroException {
        return get(names, false);
    }

    /** Get the value of a parameter with one of the given names.
     * If none exists, the default value will be returned. */
    public String get(String[] names, String defaultVal) throws MacroException {
        String val = get(names, false);
        // Blank values fall back to defaultVal as well as absent ones.
        return TextUtils.stringSet(val) ? val : defaultVal;
    }

    /** Get the value of a parameter with the given name.
     * If none exists, the default value will be returned. */
    public String get(String name, String defaultVal) throws MacroException {
        return get(new String[] { name }, defaultVal);
    }

    /** Get the value of a parameter with one of the given names as an integer. */
    public int getInt(String[] names, boolean isRequired) throws MacroException {
        String val = get(names, isRequired);
        // An absent optional value gives 0. For example, "12" gives 12, while "12px" or " 12"
        // throws MacroException, because parseInt accepts no units or spaces.
        if (!TextUtils.stringSet(val)) return 0;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new MacroException("Expected a numeric value for parameter " + getFirstParamName(names) + " + but got " + val);
        }
    }

    /** Get the value of a parameter with the given name as an integer. */
    public int getInt(String name, boolean isRequired) throws MacroException {
        return getInt(new String[] { name }, isRequired);
    }

    /** Get the value of a parameter with the given name as an integer. */
    public int getInt(String name) throws MacroException {
        return getInt(name, false);
    }

    /** Get the value of a parameter with one of the given names as an integer. */
    public int getInt(String[] names) throws MacroException {
        return getInt(names, false);
    }

    /** Get the value of a parameter with one of the given names as an integer.
     * If none exists, the default value will be returned. */
    public int getInt(String[] names, int defaultVal) throws MacroException {
        String val = get(names, false);
        // Same parsing as above, but a missing or blank value returns defaultVal instead of 0.
        if (!TextUtils.stringSet(val)) return defaultVal;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new MacroException("Expected a numeric value for parameter " + getFirstParamName(names) + " + but got " + val);
        }
    }

    /** Get the value of a parameter with the given name as an integer.
     * If none exists, the default value will be returned. */
    public int getInt(String name, int defaultVal) throws MacroException {
        return getInt(new String[] { name }, defaultVal);
    }

    /** Get the value of a parameter with one of the given names as a flag. */
    public boolean getFlag(String[] names, boolean isRequired) throws MacroException {
        String flag = get(names, isRequired);
        // Only "true", ignoring case, gives true. "yes", "1", blank and absent all give false.
        return Boolean.TRUE.toString().equalsIgnoreCase(flag);
    }

    /** Get the value of a parameter with the given name as a flag. */
    public boolean getFlag(String name, boolean isRequired) throws MacroException {
        return getFlag(new String[] { name }, isRequired);
    }

    /** Get the value of a parameter with the given name as a flag. */
    public boolean getFlag(String name) throws MacroException {
        return getFlag(new String[] { name }, false);
    }

    /** Get the value of a parameter with one of the given names as a flag. */
    public boolean getFlag(String[] names) throws MacroException {
        return getFlag(names, false);
    }

    /**
     * Get the value of a parameter with one of the given names as a boolean.
     * If none exists, this will return the default value.
     * 
     * @param names List of possible parameter names
     * @param defaultVal Default value for the parameter
     * @return boolean of the parameter if found, defaultVal otherwise
     * @throws MacroException
     */
    public boolean getFlagWithDefault(String[] names, boolean defaultVal) throws MacroException {
        String val = get(names, false);
        if (!TextUtils.stringSet(val)) {
            return defaultVal;
        }
        return Boolean.TRUE.toString().equalsIgnoreCase(val);
    }

    /**
     * Get the value of a parameter with the given name as a boolean.
     * If none exists, this will return the default value.
     * 
     * @param name Parameter name
     * @param defaultVal Default value for the parameter
     * @return boolean of the parameter if found, defaultVal otherwise
     * @throws MacroException
     */
    public boolean getFlagWithDefault(String name, boolean defaultVal) throws MacroException {
        return getFlagWithDefault(new String[] { name }, defaultVal);
    }

    /** Get the {@link PageContext} in which the macro is being rendered, or throw a {@link MacroException}. */
    public PageContext getPageContext() throws MacroException {
        if (!(renderContext instanceof PageContext))
            throw new MacroException("this macro only works within a page or blog post context");
        return (PageContext) renderContext;
    }

    /**
     * Returns <code>true</code> if the macro is being rendered from within
     * a template (an unsaved page with id 0).
     */
    public boolean isRenderingTemplate() {
        // Outside a page context this returns false rather than throwing. Id 0 marks an entity
        // that has not been saved.
        if (!(renderContext instanceof PageContext)) return false;
        Object entity = ((PageContext) renderContext).getEntity();
        if (!(entity instanceof AbstractPage)) return false;
        AbstractPage page = (AbstractPage) entity;
        return page.getId() == 0;
    }

    /** Get the {@link AbstractPage} in which the macro is being rendered, or null if the entity is not one;
     * throws a {@link MacroException} outside a page context. */
    public AbstractPage getAbstractPage() throws MacroException {
    	// A page context whose entity is not an AbstractPage yields null. getPage and getBlogPost
    	// then throw MacroException, because instanceof is false for null.
    	if (getPageContext().getEntity() instanceof AbstractPage)
    		return (AbstractPage) getPageContext().getEntity();
    	else
    		return null;
    }

    /** Get the {@link Page} in which the macro is being rendered, or throw a {@link MacroException}. */
    public Page getPage() throws MacroException {
        AbstractPage page = getAbstractPage();
        if (!(page instanceof Page))
            throw new MacroException("this macro only works within a page");
        return (Page) page;
    }

    /**
     * Get the BlogPost in which the macro is being rendered, or throw a MacroException.
     */
    public BlogPost getBlogPost() throws MacroException {
        AbstractPage page = getAbstractPage();
        if (!(page instanceof BlogPost))
            throw new MacroException("this macro only works within a blog post");
        return (BlogPost) page;
    }
}
