package com.brineren.confluence.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base for the plugin's macros. Parameter lookups build a fresh MacroParameters from the map on
 * every call. Page and blog lookups throw MacroException when the render context is not a page
 * context.
 */
public abstract class BaseMacro extends com.atlassian.renderer.v2.macro.BaseMacro {
    /**
     * Set through setSubRenderer. Both render overloads dereference it, so calling them before it
     * is set throws NullPointerException.
     */
    private  SubRenderer subRenderer;

    /**
     * False marks the macro output as block-level rather than inline.
     */
    public boolean isInline() {
        return false;
    }

    /**
     * Each subclass supplies its own logger, so template failures are logged under that subclass.
     */
    protected abstract Logger getLogger();

    /** Get the value of a parameter with one of the given names. */
    protected String getParam(Map parameters, String[] names, boolean isRequired) throws MacroException {
        // Only the map is passed, so the helper has no render context. Page lookups go through the
        // methods further down instead.
        return new MacroParameters(parameters).get(names, isRequired);
    }

    /** Get the value of a parameter with the given name. */
    protected String getParam(Map parameters, String name, boolean isRequired) throws MacroException {
        return getParam(parameters, new String[] { name }, isRequired);
    }

    /** Get the value of a parameter with the given name. */
    protected String getParam(Map parameters, String name) throws MacroException {
        return getParam(parameters, name, false);
    }

    /** Get the value of a parameter with one of the given names. */
    protected String getParam(Map parameters, String[] names) throws MacroException {
        return getParam(parameters, names, false);
    }

    /** Get the value of a parameter with one of the given names. */
    protected String getParam(Map parameters, String[] names, String defaultVal) throws MacroException {
        return new MacroParameters(parameters).get(names, defaultVal);
    }

    /** Get the value of a parameter with the given name. */
    protected String getParam(Map parameters, String name, String defaultVal) throws MacroException {
        return getParam(parameters, new String[] { name }, defaultVal);
    }

    /** Get the value of a parameter with one of the given names as an integer. */
    protected int getParamAsInt(Map parameters, String[] names, boolean isRequired) throws MacroException {
        // An absent optional value gives 0, which cannot be told apart from an explicit "0". Use
        // the defaultVal overload when that matters.
        return new MacroParameters(parameters).getInt(names, isRequired);
    }

    /** Get the value of a parameter with the given name as an integer. */
    protected int getParamAsInt(Map parameters, String name, boolean isRequired) throws MacroException {
        return getParamAsInt(parameters, new String[] { name }, isRequired);
    }

    /** Get the value of a parameter with the given name as an integer. */
    protected int getParamAsInt(Map parameters, String name) throws MacroException {
        return getParamAsInt(parameters, name, false);
    }

    /** Get the value of a parameter with one of the given names as an integer. */
    protected int getParamAsInt(Map parameters, String[] names) throws MacroException {
        return getParamAsInt(parameters, names, false);
    }

    /** Get the value of a parameter with one of the given names as an integer. */
    protected int getParamAsInt(Map parameters, String[] names, int defaultVal) throws MacroException {
        return new MacroParameters(parameters).getInt(names, defaultVal);
    }

    /** Get the value of a parameter with the given name as an integer. */
    protected int getParamAsInt(Map parameters, String name, int defaultVal) throws MacroException {
        return getParamAsInt(parameters, new String[] { name }, defaultVal);
    }

    /** Get the value of a parameter with one of the given names as a flag. */
    protected boolean getParamAsFlag(Map parameters, String[] names, boolean isRequired) throws MacroException {
        return new MacroParameters(parameters).getFlag(names, isRequired);
    }

    /** Get the value of a parameter with the given name as a flag. */
    protected boolean getParamAsFlag(Map parameters, String name, boolean isRequired) throws MacroException {
        return getParamAsFlag(parameters, new String[] { name }, isRequired);
    }

    /** Get the value of a parameter with the given name as a flag. */
    protected boolean getParamAsFlag(Map parameters, String name) throws MacroException {
        return getParamAsFlag(parameters, new String[] { name }, false);
    }

    /** Get the value of a parameter with one of the given names as a flag. */
    protected boolean getParamAsFlag(Map parameters, String[] names) throws MacroException {
        return getParamAsFlag(parameters, names, false);
    }

    /** Get the value of a parameter with one of the given names as a flag. */
    protected boolean getParamAsFlagWithDefault(Map parameters, String[] names, boolean defaultValue) throws MacroException {
        // Unlike getParamAsFlag, an absent or blank value yields defaultValue. Any present value
        // other than "true" in some case yields false.
        return new MacroParameters(parameters).getFlagWithDefault(names, defaultValue);
    }

    /** Get the value of a parameter with the given name as a flag. */
    protected boolean getParamAsFlagWithDefault(Map parameters, String name, boolean defaultValue) throws MacroException {
        return getParamAsFlagWithDefault(parameters, new String[] { name }, defaultValue);
    }

    /** Get the {@link PageContext} in which the macro is being rendered, or throw a {@link MacroException}. */
    public PageContext getPageContext(RenderContext renderContext) throws MacroException {
        if (!(renderContext instanceof PageContext))
            throw new MacroException("this macro only works within a page or blog post context");
        return (PageContext) renderContext;
    }

    /** Get the {@link AbstractPage} in which the macro is being rendered, or throw a {@link MacroException}. */
    public AbstractPage getAbstractPage(RenderContext renderContext) throws MacroException {
        Object entity = getPageContext(renderContext).getEntity();
        if (entity != null && !(entity instanceof AbstractPage))
            throw new MacroException("this macro only works within a page or blog post context");
        return (AbstractPage) entity;
    }

    /** Get the {@link Page} in which the macro is being rendered, or throw a {@link MacroException}. */
    public Page getPage(RenderContext renderContext) throws MacroException {
        AbstractPage page = getAbstractPage(renderContext);
        if (!(page instanceof Page))
            throw new MacroException("this macro only works within a page");
        return (Page) page;
    }

    /** Get the {@link BlogPost} in which the macro is being rendered, or throw a {@link MacroException}. */
    public BlogPost getBlogPost(RenderContext renderContext) throws MacroException {
        AbstractPage page = getAbstractPage(renderContext);
        if (!(page instanceof BlogPost))
            throw new MacroException("this macro only works within a blog post");
        return (BlogPost) page;
    }

    /**
     * Parameters are copied over the default Velocity context, so a parameter sharing a name with
     * a default entry replaces it for this render.
     */
    protected String renderTemplate(Map parameters, String template) throws MacroException {
        Map contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(parameters);
        try {
            // The non-swallowing variant lets template errors reach the catch below instead of
            // being rendered into the output.
            return VelocityUtils.getRenderedTemplateWithoutSwallowingErrors(template, contextMap);
        } catch (Exception e) {
            // Logged with its stack trace before wrapping, so the cause stays in the log even if
            // only the macro error is shown.
            getLogger().error("", e);
            throw new MacroException(e);
        }
    }

    /**
     * Renders nested wiki markup in the given render mode, using the injected sub-renderer.
     */
    protected String render( final String s, final RenderContext context, final RenderMode mode )
    {
        return subRenderer.render( s, context, mode );
    }

    protected String render( final String s, final RenderContext context  )
    {
        return subRenderer.render( s, context );
    }

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }
}
