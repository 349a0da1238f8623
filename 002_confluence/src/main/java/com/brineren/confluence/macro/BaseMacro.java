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

public abstract class BaseMacro extends com.atlassian.renderer.v2.macro.BaseMacro
{

    private SubRenderer subRenderer;

    /**
     * most macros need to be rendered in their own block
     * and should not be allowed to reside in a paragraph on their own.
     */
    public boolean isInline()
    {
        return false;
    }

    protected abstract Logger getLogger();

    protected String getParam( Map parameters, String[] names, boolean mandatory ) throws MacroException
    {
        MacroParameters macroParameters = new MacroParameters( parameters );
        return macroParameters.get( names, mandatory );
    }

    protected String getParam( Map parameters, String name, boolean mandatory ) throws MacroException
    {
        return getParam( parameters, new String[] { name }, mandatory );
    }

    protected String getParam( Map parameters, String name ) throws MacroException
    {
        return getParam( parameters, name, false );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string.
     *
     * @param  parameters        macro parameters
     * @param  names             parameter name or 0-index or any other means of distinguishing parameters
     * @return	parameter value (as String) or <code>null</code> if not provided
     * @throws  MacroException
     */
    protected String getParam( Map parameters, String[] names ) throws MacroException
    {
        return getParam( parameters, names, false );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string. If not found, return a default value.
     *
     * @param  parameters     macro parameters
     * @param  names          parameter name or 0-index or any other means of distinguishing parameters
     * @param  defaultValue   the value to return for a parameter that can't be found
     * @return  parameter value (as String) or <code>defaultValue</code> if not provided
     * @throws  MacroException
     */
    protected String getParam( Map parameters, String[] names, String defaultValue ) throws MacroException
    {
        MacroParameters macroParameters = new MacroParameters( parameters );
        return macroParameters.get( names, defaultValue );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string. If not found, return a default value.
     *
     * @param  map            macro parameters
     * @param  name           parameter name or 0-index or any other means of distinguishing parameters
     * @param  defaultValue   the value to return for a parameter that can't be found
     * @return  parameter value (as String) or <code>defaultValue</code> if not provided
     * @throws  MacroException
     */
    protected String getParam( Map map, String name, String defaultValue ) throws MacroException
    {
        return getParam( map, new String[] { name }, defaultValue );
    }

    protected int getParamAsInt( Map parameters, String[] names, boolean mandatory ) throws MacroException
    {
        MacroParameters macroParameters = new MacroParameters( parameters );
        return macroParameters.getInt( names, mandatory );
    }

    protected int getParamAsInt( Map parameters, String name, boolean mandatory ) throws MacroException
    {
        return getParamAsInt( parameters, new String[] { name }, mandatory );
    }

    protected int getParamAsInt( Map parameters, String name ) throws MacroException
    {
        return getParamAsInt( parameters, name, false );
    }

    protected int getParamAsInt( Map parameters, String[] names ) throws MacroException
    {
        return getParamAsInt( parameters, names, false );
    }

    protected int getParamAsInt( Map parameters, String[] names, int defaultValue ) throws MacroException
    {
        MacroParameters macroParameters = new MacroParameters( parameters );
        return macroParameters.getInt( names, defaultValue );
    }

    protected int getParamAsInt( Map parameters, String name, int defaultValue ) throws MacroException
    {
        return getParamAsInt( parameters, new String[] { name }, defaultValue );
    }

    /**
     * Interprets a parameter as true/false
     * @param  parameters  the macro parameters map
     * @param  names        the possible key names by which this parameter may be recognised in the <code>parameters</code> argument
     * @return boolean value as set by the user or <code>false</code>
     * @throws  MacroException
     */
    protected boolean getParamAsFlag( Map parameters, String[] names, boolean mandatory ) throws MacroException
    {
        MacroParameters macroParameters = new MacroParameters( parameters );
        return macroParameters.getFlag( names, mandatory );
    }

    /**
     * Interprets a parameter as true/false
     * @param  parameters   the macro parameters map
     * @param  name         possible key name by which this parameter may be recognised in the <code>parameters</code> argument
     * @return boolean value as set by the user or <code>false</code>
     * @throws  MacroException
     */
    protected boolean getParamAsFlag( Map parameters, String name, boolean mandatory ) throws MacroException
    {
        return getParamAsFlag( parameters, new String[] { name }, mandatory );
    }

    /**
     * Interprets a parameter as true/false
     * @param  parameters   the macro parameters map
     * @param  name         possible key name by which this parameter may be recognised in the <code>parameters</code> argument
     * @return boolean value as set by the user or <code>false</code>
     * @throws  MacroException
     */
    protected boolean getParamAsFlag( Map parameters, String name ) throws MacroException
    {
        return getParamAsFlag( parameters, new String[] { name }, false );
    }

    /**
     * Interprets a parameter as true/false
     * @param  parameters  the macro parameters map
     * @param  names        the possible key names by which this parameter may be recognised in the <code>parameters</code> argument
     * @return boolean value as set by the user or <code>false</code>
     * @throws  MacroException
     */
    protected boolean getParamAsFlag( Map parameters, String[] names ) throws MacroException
    {
        return getParamAsFlag( parameters, names, false );
    }

    /**
     * Interprets a parameter as true/false
     * @param parameters    the macro parameters map
     * @param names         the possible key names by which this parameter may be recognised in the <code>parameters</code> argument
     * @param defaultValue  the value to return when no value was provided for the search key(s)
     * @return boolean value as set by the user or <code>defaultValue</code>
     * @throws MacroException
     */
    protected boolean getParamAsFlagWithDefault( Map parameters, String[] names, boolean defaultValue )
            throws MacroException
    {
        MacroParameters macroParameters = new MacroParameters( parameters );
        return macroParameters.getFlagWithDefault( names, defaultValue );
    }

    /**
     * Interprets a parameter as true/false
     * @param  parameters   the macro parameters map
     * @param  name         possible key name by which this parameter may be recognised in the <code>parameters</code> argument
     * @param    defaultValue boolean value to return if nothing was set in <code>parameters</code>
     * @return boolean value as set by the user or <code>defaultValue</code>
     * @throws MacroException
     */
    protected boolean getParamAsFlagWithDefault( Map parameters, String name, boolean defaultValue )
            throws MacroException
    {
        return getParamAsFlagWithDefault( parameters, new String[] { name }, defaultValue );
    }

    /**
     * Get the current page context
     * @param  renderContext
     * @return  PageContext
     * @throws  MacroException
     */
    public PageContext getPageContext( RenderContext renderContext ) throws MacroException
    {
        if ( !( renderContext instanceof PageContext ) )
        {
            throw new MacroException( "this macro only works within a page or blog post context" );
        }

        return ( PageContext ) renderContext;
    }

    /**
     * Get the AbstractPage from renderContext.
     * Use this if you don't need the underlying page object (e.g. because it could be a BlogPost)
     * @param renderContext
     * @return  the page as an AbstractPage
     * @throws  MacroException should the PageContext not be found
     */
    public AbstractPage getAbstractPage( RenderContext renderContext ) throws MacroException
    {
        PageContext context = getPageContext( renderContext );
        Object entity = context.getEntity();
        if ( entity != null && !( entity instanceof AbstractPage ) )
        {
            throw new MacroException( "this macro only works within a page or blog post context" );
        }
        return ( AbstractPage ) entity;
    }

    /**
     * Get the page from renderContext.
     * @param renderContext
     * @return  Page
     * @throws  MacroException
     */
    public Page getPage( RenderContext renderContext ) throws MacroException
    {
        AbstractPage page = getAbstractPage( renderContext );
        if ( !( page instanceof Page ) )
        {
            throw new MacroException( "this macro only works within a page" );
        }

        return ( Page ) page;
    }

    /**
     * Get the blog post from renderContext.
     * @param renderContext
     * @return  BlogPost
     * @throws  MacroException
     */
    public BlogPost getBlogPost( RenderContext renderContext ) throws MacroException
    {
        AbstractPage page = getAbstractPage( renderContext );
        if ( !( page instanceof BlogPost ) )
        {
            throw new MacroException( "this macro only works within a blog post" );
        }

        return ( BlogPost ) page;
    }

    protected String renderTemplate( Map params, String templateName ) throws MacroException
    {
        Map context = MacroUtils.defaultVelocityContext();
        context.putAll( params );
        try
        {
            return VelocityUtils.getRenderedTemplateWithoutSwallowingErrors( templateName, context );
        }
        catch ( Exception e )
        {
            getLogger().error( "", e );
            throw new MacroException( e );
        }
    }


    protected String render( String s, RenderContext renderContext, RenderMode renderMode )
    {
        return subRenderer.render( s, renderContext, renderMode );
    }


    protected String render( String s, RenderContext renderContext )
    {
        return subRenderer.render( s, renderContext );
    }


    public void setSubRenderer( SubRenderer subRenderer )
    {
        this.subRenderer = subRenderer;
    }
}
