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
 * Application specific implementation for handling Confluence macro parameters.
 */
public class MacroParameters
{

    private Map parameters;

    private RenderContext renderContext;

    /**
     * Create instance with parameters Map passed in.
     * @param parameters <code>Map</code> of parameters for which you want to have easy access,
     *                   i.e. "get" method without (0-index or parameter name) index
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public MacroParameters( Map parameters, RenderContext renderContext ) throws MacroException
    {
        this.parameters = parameters;
        this.renderContext = renderContext;
    }

    /**
     * Create instance with parameters Map passed in.
     * @param parameters <code>Map</code> of parameters for which you want to have easy access,
     *                   i.e. "get" method without (0-index or parameter name) index
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public MacroParameters( Map parameters ) throws MacroException
    {
        this.parameters = parameters;
    }

    /**
     * Constructor for paramless macros
     * @param renderContext
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public MacroParameters( RenderContext renderContext ) throws MacroException
    {
        this.renderContext = renderContext;
    }

    /**
     * Attempt to collect value of parameter by using the indicated index possibilities.
     * @param names      parameter name or 0-index or any other means of distinguishing parameters
     * @param mandatory indicates if this parameter is required, throws MacroException if not present
     * @return  parameter value or <code>null</code> if not found
     * @throws  com.atlassian.renderer.v2.macro.MacroException if mandatory parameter is not provided
     */
    public String get( String[] names, boolean mandatory ) throws MacroException
    {
        String ret = null;

        for ( int index = 0; ret == null && index < names.length; index++ )
        {
            String name = names[index];
            ret = ( String ) parameters.get( name );
        }
        if ( !TextUtils.stringSet( ret ) && mandatory )
        {
            throw new MacroException( "Must provide a value for parameter " + getFirstParamName( names ) );
        }

        return ret;
    }

    private String getFirstParamName( String[] names )
    {
        if ( names[0].equals( "0" ) )
        {
            return "";
        }

        return "'" + names[0] + "'";
    }

    /**
     * Attempt to collect value of parameter by using the indicated index possibilities.
     * @param name      parameter name or 0-index or any other means of distinguishing parameters
     * @param mandatory indicates if this parameter is required, throws MacroException if not present
     * @return  parameter value or <code>null</code> if not found
     * @throws  com.atlassian.renderer.v2.macro.MacroException if mandatory parameter is not provided
     */
    public String get( String name, boolean mandatory ) throws MacroException
    {
        return get( new String[] { name }, mandatory );
    }

    /**
     * Get an allowed parameter using 0-index (first parameter only) or given name
     * @param name parameter name or 0-index or any other means of distinguishing parameters
     * @return  parameter value or <code>null</code> if not provided
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public String get( String name ) throws MacroException
    {
        return get( name, false );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string.
     *
     * @param  names        parameter name or 0-index or any other means of distinguishing parameters
     * @return	parameter value (as String) or <code>null</code> if not provided
     * @throws  MacroException
     */
    public String get( String[] names ) throws MacroException
    {
        return get( names, false );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string. If not found, return a default value.
     *
     * @param  names      parameter name or 0-index or any other means of distinguishing parameters
     * @param  defaultValue   the value to return for a parameter that can't be found
     * @return  parameter value (as String) or <code>defaultValue</code> if not provided
     * @throws  MacroException
     */
    public String get( String[] names, String defaultValue ) throws MacroException
    {
        String ret = get( names, false );
        if ( TextUtils.stringSet( ret ) )
        {
            return ret;
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Get a parameter using 0-index or given name with a default value.
     * @param  name
     * @param  defaultValue
     * @return  parameter value (as String) or <code>defaultValue</code> if not provided
     * @throws  MacroException
     */
    public String get( String name, String defaultValue ) throws MacroException
    {
        return get( new String[] { name }, defaultValue );
    }

    /**
     * Attempt to collect value of parameter by using the indicated index possibilities.
     * @param names      parameter name or 0-index or any other means of distinguishing parameters
     * @param mandatory indicates if this parameter is required, throws MacroException if not present
     * @return  parameter value (as int) or 0 if not present
     * @throws  com.atlassian.renderer.v2.macro.MacroException if mandatory parameter is not provided
     */
    public int getInt( String[] names, boolean mandatory ) throws MacroException
    {
        String val = get( names, mandatory );

        if ( !TextUtils.stringSet( val ) )
        {
            return 0;
        }

        try
        {
            return Integer.parseInt( val );
        }
        catch ( NumberFormatException nfe )
        {
            throw new MacroException( "Expected a numeric value for parameter " + getFirstParamName( names ) +
                    " + but got " + val );
        }
    }

    /**
     * Attempt to collect value of parameter by using the indicated index possibilities.
     * @param name      parameter name or 0-index or any other means of distinguishing parameters
     * @param mandatory indicates if this parameter is required, throws MacroException if not present
     * @return  parameter value (as int) or 0 if not present
     * @throws  com.atlassian.renderer.v2.macro.MacroException if mandatory parameter is not provided
     */
    public int getInt( String name, boolean mandatory ) throws MacroException
    {
        return getInt( new String[] { name }, mandatory );
    }

    /**
     * Get an allowed parameter using 0-index (first parameter only) or given name
     * @param name parameter name or 0-index or any other means of distinguishing parameters
     * @return  parameter value (as int) or 0 if not present
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public int getInt( String name ) throws MacroException
    {
        return getInt( name, false );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string.
     *
     * @param  names        parameter name or 0-index or any other means of distinguishing parameters
     * @return	parameter value (as int) or 0 if not provided
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public int getInt( String[] names ) throws MacroException
    {
        return getInt( names, false );
    }

    /**
     * Get an allowed parameter by searching through the list of possible keys and returning the first
     * matching string. If not found, return a default value.
     *
     * @param  names        parameter name or 0-index or any other means of distinguishing parameters
     * @return  parameter value (as int) or <code>defaultValue</code> if not provided
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public int getInt( String[] names, int defaultValue ) throws MacroException
    {
        String val = get( names, false );

        if ( !TextUtils.stringSet( val ) )
        {
            return defaultValue;
        }

        try
        {
            return Integer.parseInt( val );
        }
        catch ( NumberFormatException nfe )
        {
            throw new MacroException( "Expected a numeric value for parameter " + getFirstParamName( names ) +
                    " + but got " + val );
        }
    }

    /**
     * Get an integer parameter using 0-index or given name with a default value.
     * @param  name
     * @param  defaultValue
     * @return  int as given by user or <code>defaultValue</code> if none given
     * @throws  com.atlassian.renderer.v2.macro.MacroException
     */
    public int getInt( String name, int defaultValue ) throws MacroException
    {
        return getInt( new String[] { name }, defaultValue );
    }

    /**
     * Collect boolean indicator of some kind and resolve it to true/false
     * @param  names       possible key names by which this parameter may be recognised in the <code>parameters</code> argument
     * @param mandatory indicates if this parameter is required, throws MacroException if not present
     * @return  boolean value
     * @throws  MacroException if no value given and this is mandatory
     */
    public boolean getFlag( String[] names, boolean mandatory ) throws MacroException
    {
        String flag = get( names, mandatory );

        // we only recognise "true", ignoring case
        return Boolean.TRUE.toString().equalsIgnoreCase( flag );
    }

    /**
     * Collect boolean indicator of some kind and resolve it to true/false
     * @param name          possible key name by which this parameter may be recognised in the <code>parameters</code> argument
     * @param mandatory does this parameter have to exist under the given <code>name</code>
     * @return  boolean value
     * @throws  MacroException if no value given and this is mandatory
     */
    public boolean getFlag( String name, boolean mandatory ) throws MacroException
    {
        return getFlag( new String[] { name }, mandatory );
    }

    /**
     * Collect boolean indicator of some kind and resolve it to true/false
     * @param name possible key name by which this parameter may be recognised in the <code>parameters</code> argument
     * @return  boolean value
     * @throws  MacroException
     */
    public boolean getFlag( String name ) throws MacroException
    {
        return getFlag( new String[] { name }, false );
    }

    /**
     * Collect boolean indicator of some kind and resolve it to true/false
     * @param names       possible key names by which this parameter may be recognised in the <code>parameters</code> argument
     * @return  boolean value
     * @throws  MacroException
     */
    public boolean getFlag( String[] names ) throws MacroException
    {
        return getFlag( names, false );
    }

    /**
     * Collect boolean indicator of some kind and resolve it to true/false
     * @param  names       possible key names by which this parameter may be recognised in the <code>parameters</code> argument
     * @param defaultValue  the default boolean value if no indicator was found
     * @return  boolean value
     * @throws  MacroException
     */
    public boolean getFlagWithDefault( String[] names, boolean defaultValue ) throws MacroException
    {
        String flag = get( names, false );

        if ( !TextUtils.stringSet( flag ) )
        {
            return defaultValue;
        }

        // we only recognise "true", ignoring case
        return Boolean.TRUE.toString().equalsIgnoreCase( flag );
    }

    /**
     * Collect boolean indicator of some kind and resolve it to true/false
     * @param  name         possible key name by which this parameter may be recognised in the <code>parameters</code> argument
     * @param  defaultValue the default value to return when no value was set in <code>parameters</code>
     * @return  boolean value
     * @throws  MacroException
     */
    public boolean getFlagWithDefault( String name, boolean defaultValue ) throws MacroException
    {
        return getFlagWithDefault( new String[] { name }, defaultValue );
    }

    /**
     * Get the current page context
     * @return  PageContext
     * @throws  MacroException
     */
    public PageContext getPageContext() throws MacroException
    {
        if ( !( renderContext instanceof PageContext ) )
        {
            throw new MacroException( "this macro only works within a page or blog post context" );
        }

        return ( PageContext ) renderContext;
    }

    /**
     * If we are rendering as a template, this is true.
     * @return  true if the page in the page context has not been saved yet (id 0)
     */
    public boolean isRenderingTemplate()
    {
        if (!(renderContext instanceof PageContext))
        {
            return false;
        }
        PageContext pageContext = (PageContext) renderContext;
        if (!(pageContext.getEntity() instanceof AbstractPage))
        {
            return false;
        }
        AbstractPage page = (AbstractPage) pageContext.getEntity();

        return page.getId() == 0;
    }

    /**
     * Get the page from renderContext.
     * Will return null if the entity of the page context is not a page or blog post.
     * @return  Page or subclass instance
     * @throws  com.atlassian.renderer.v2.macro.MacroException if there is no page context
     */
    public AbstractPage getAbstractPage() throws MacroException
    {
        if ( getPageContext().getEntity() instanceof AbstractPage )
        {
            return ( AbstractPage ) getPageContext().getEntity();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the page from renderContext.
     * @return  Page
     * @throws  com.atlassian.renderer.v2.macro.MacroException if the context entity is not a page
     */
    public Page getPage() throws MacroException
    {
        AbstractPage page = getAbstractPage();
        if ( !( page instanceof Page ) )
        {
            throw new MacroException( "this macro only works within a page" );
        }

        return ( Page ) page;
    }

    /**
     * Get the blog post from renderContext.
     * @return  BlogPost
     * @throws  com.atlassian.renderer.v2.macro.MacroException if the context entity is not a blog post
     */
    public BlogPost getBlogPost() throws MacroException
    {
        AbstractPage page = getAbstractPage();
        if ( !( page instanceof BlogPost ) )
        {
            throw new MacroException( "this macro only works within a blog post" );
        }

        return ( BlogPost ) page;
    }
}
