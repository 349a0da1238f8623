package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class abstracting common requirements for the macros
 *
 */
public abstract class BaseMacro extends com.atlassian.renderer.v2.macro.BaseMacro
{

    /**
     * Logs template failures before they are rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(BaseMacro.class);

    /**
     * Set by component import or by setSubRenderer. It must be set before either render method is
     * called.
     */
    @ComponentImport
    private SubRenderer subRenderer;

    /**
     * Set by component import or by setVelocityHelperService. It must be set before renderTemplate
     * is called.
     */
    @ComponentImport
    private VelocityHelperService velocityHelperService;
    
    /**
     * Protected so only subclasses can construct it.
     */
    protected BaseMacro()
    {
        // Prevent direct instantiation
    }


    /**
     * Always rendered as a block macro, never inline.
     */
    @Override
    public boolean isInline()
    {
        return false;
    }
    
    /**
     * Return, as a string, the value of a parameter. Note, if multiple keys are given, the first key which
     *  has a value will be used.
     * 
     * @param parameters
     * @param keys
     * @param mandatory
     * @return
     * @throws MacroException
     */
    protected String getParam(Map parameters, String[] keys, boolean mandatory) throws MacroException
    {
        // A new wrapper is built on every call. Keys are tried in order and the first non-null
        // value wins, even if it is blank.
        return new MacroParameters(parameters).get(keys, mandatory);
    }

    /**
     * Return, as a string, the value associated to a key
     * 
     * @param parameters
     * @param key
     * @param mandatory
     * @return
     * @throws MacroException
     */
    protected String getParam(Map parameters, String key, boolean mandatory) throws MacroException
    {
        return getParam(parameters, new String[] { key }, mandatory);
    }

    /**
     * Return, as a string, the value associated to a key
     * 
     * @param parameters
     * @param key
     * @return
     * @throws MacroException
     */
    protected String getParam(Map parameters, String key) throws MacroException
    {
        // Optional: gives null when the key is absent, or the blank value as stored.
        return getParam(parameters, key, false);
    }
    
    /**
     * Return, as a string, the first value associated to any of the keys
     * 
     * @param parameters
     * @param keys
     * @return
     * @throws MacroException
     */
    protected String getParam(Map parameters, String[] keys) throws MacroException
    {
        return getParam(parameters, keys, false);
    }

    /**
     * Return, as a string, the first value associated to any of the keys. If that value is blank or missing,
     *  then default is returned.
     * 
     * @param parameters
     * @param keys
     * @param defaultValue
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException 
     */
    protected String getParam(Map parameters, String[] keys, String defaultValue) throws MacroException
    {
        // A blank value under an earlier key stops the search, so the default is returned and
        // later keys are not consulted.
        return new MacroParameters(parameters).get(keys, defaultValue);
    }

    /**
     * Return, as a string, the value associated to a key. If key has no associated non-blank value, then default
     *  is returned.
     * 
     * @param parameters
     * @param key
     * @param defaultValue
     * @return 
     * @throws com.atlassian.renderer.v2.macro.MacroException
     */
    protected String getParam(Map parameters, String key, String defaultValue) throws MacroException 
    {
        return getParam(parameters, new String[] { key }, defaultValue);
    }
    
    
    // Integer parameters
    
    
    /**
     * Return, as an int, the value of a parameter. Note, if multiple keys are given, the first key which
     *  has a value will be used.
     * 
     * @param parameters
     * @param keys
     * @param mandatory
     * @return
     * @throws MacroException
     */
    protected int getParamAsInt(Map parameters, String[] keys, boolean mandatory) throws MacroException
    {
        // An optional blank or missing value gives 0. A non-numeric value throws MacroException.
        return new MacroParameters(parameters).getInt(keys, mandatory);
    }

    /**
     * Return, as an int, the value associated to a key
     * 
     * @param parameters
     * @param key
     * @param mandatory
     * @return
     * @throws MacroException
     */
    protected int getParamAsInt(Map parameters, String key, boolean mandatory) throws MacroException
    {
        return getParamAsInt(parameters, new String[] { key }, mandatory);
    }

    /**
     * Return, as an int, the value associated to a key
     * 
     * @param parameters
     * @param key
     * @return
     * @throws MacroException
     */
    protected int getParamAsInt(Map parameters, String key) throws MacroException
    {
        // Absence and an explicit "0" both give 0 here.
        return getParamAsInt(parameters, key, false);
    }
    
    /**
     * Return, as an int, the first value associated to any of the keys
     * 
     * @param parameters
     * @param keys
     * @return
     * @throws MacroException
     */
    protected int getParamAsInt(Map parameters, String[] keys) throws MacroException
    {
        return getParamAsInt(parameters, keys, false);
    }

    /**
     * Return, as an int, the first value associated with any of the keys. If that value is blank or missing,
     *  then default is returned
     * 
     * @param parameters
     * @param keys
     * @param defaultValue
     * @return
     * @throws MacroException
     */
    protected int getParamAsInt(Map parameters, String[] keys, int defaultValue) throws MacroException
    {
        // The default applies only to blank or missing values. Non-numeric text still throws.
        return new MacroParameters(parameters).getInt(keys, defaultValue);
    }

    /**
     * Return, as an int, the value associated with a key. If the key has no associated non-blank value, then
     *  default is returned.
     * 
     * @param parameters
     * @param key
     * @param defaultValue
     * @return
     * @throws MacroException
     */
    protected int getParamAsInt(Map parameters, String key, int defaultValue) throws MacroException
    {
        return getParamAsInt(parameters, new String[]{key}, defaultValue);
    }
    
    
    // Flag parameters
    
    
    /**
     * Return, as a boolean, the value of a flag. Note, if multiple keys are given, the first key which
     *  has a value will be used.
     * 
     * @param parameters
     * @param keys
     * @param mandatory
     * @return
     * @throws MacroException
     */
    protected boolean getParamAsFlag(Map parameters, String[] keys, boolean mandatory) throws MacroException
    {
        // Only "true", in any case, gives true. Any other value gives false.
        return new MacroParameters(parameters).getFlag(keys, mandatory);
    }

    /**
     * Return, as a boolean, the value of a flag with the given name. Throws macro exception if mandatory
     *  flag not found.
     * 
     * @param parameters
     * @param key
     * @param mandatory
     * @return
     * @throws MacroException
     */
    protected boolean getParamAsFlag(Map parameters, String key, boolean mandatory) throws MacroException
    {
        return getParamAsFlag(parameters, new String[] { key }, mandatory);
    }

    /**
     * Return, as a boolean, the value of a flag. Returns false if flag not present.
     * 
     * @param parameters
     * @param key
     * @return
     * @throws MacroException
     */
    protected boolean getParamAsFlag(Map parameters, String key) throws MacroException
    {
        return getParamAsFlag(parameters, new String[] { key }, false);
    }

    /**
     * Return, as a boolean, the value of a flag, given the set of possible keys. Returns false if the flag is not present.
     * 
     * @param parameters
     * @param keys
     * @return
     * @throws MacroException
     */
    protected boolean getParamAsFlag(Map parameters, String[] keys) throws MacroException
    {
        return getParamAsFlag(parameters, keys, false);
    }

    /**
     * Return, as a boolean, the flag value, given the set of possible keys. If the flag is not present then
     *  the given default flag value is returned.
     * 
     * @param parameters
     * @param keys
     * @param defaultFlag
     * @return
     * @throws MacroException
     */
    protected boolean getParamAsFlagWithDefault(Map parameters, String[] keys, boolean defaultFlag) throws MacroException
    {
        // A present but non-"true" value, such as "yes", gives false rather than the default.
        return new MacroParameters(parameters).getFlagWithDefault(keys, defaultFlag);
    }

    /**
     * Return, as a boolean, the flag value. If the flag is not present then the given default flag value is
     *  returned.
     * 
     * @param parameters
     * @param key
     * @param defaultFlag
     * @return
     * @throws MacroException
     */
    protected boolean getParamAsFlagWithDefault(Map parameters, String key, boolean defaultFlag) throws MacroException
    {
        return getParamAsFlagWithDefault(parameters, new String[] { key }, defaultFlag);
    }

    /**
     * Only a PageContext has a page entity. Any other render context fails with MacroException.
     */
    public PageContext getPageContext(RenderContext renderContext) throws MacroException
    {
        if (renderContext instanceof PageContext)
        {
            return (PageContext) renderContext;
        }
        else
        {
            throw new MacroException("this macro only works within a page or blog post context");
        }
    }

    public AbstractPage getAbstractPage(RenderContext renderContext) throws MacroException
    {
        Object entity = getPageContext(renderContext).getEntity();
        if (entity != null && !(entity instanceof AbstractPage))
        {
            throw new MacroException("this macro only works within a page or blog post context");
        }
        return (AbstractPage) entity;
    }

    public Page getPage(RenderContext renderContext) throws MacroException
    {
        AbstractPage page = getAbstractPage(renderContext);
        if (page instanceof Page)
        {
            return (Page) page;
        }
        else
        {
            throw new MacroException("this macro only works within a page");
        }
    }

    public BlogPost getBlogPost(RenderContext renderContext) throws MacroException
    {
        AbstractPage page = getAbstractPage(renderContext);
        if (page instanceof BlogPost)
        {
            return (BlogPost) page;
        }
        else
        {
            throw new MacroException("this macro only works within a blog post");
        }
    }

    protected String renderTemplate(Map<String, Object> parameters, String templatePath) throws MacroException
    {
        // Defaults are loaded first, so caller parameters with the same name replace them.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(parameters);
        try
        {
            // Template errors are not swallowed. Any exception is logged and wrapped in a
            // MacroException.
            return velocityHelperService.getRenderedTemplateWithoutSwallowingErrors(templatePath, contextMap);
        } catch (Exception e)
        {
            log.error("", e);
            throw new MacroException(e);
        }
    }

    protected String render(String wiki, RenderContext renderContext, RenderMode renderMode)
    {
        return subRenderer.render(wiki, renderContext, renderMode);
    }

    protected String render(String wiki, RenderContext renderContext)
    {
        return subRenderer.render(wiki, renderContext);
    }


    /**
     * Setters allow wiring by hand as well as by component import.
     */
    public void setSubRenderer(final SubRenderer subRenderer)
    {
        this.subRenderer = subRenderer;
    }

    public void setVelocityHelperService(final VelocityHelperService velocityHelperService)
    {
        this.velocityHelperService = velocityHelperService;
    }
}
