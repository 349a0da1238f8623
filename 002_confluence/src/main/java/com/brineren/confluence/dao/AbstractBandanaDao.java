/*
 * Reads and writes objects as strings in Bandana storage, scoped to one space (given by key or
 * Space) or to a single global context. Subclasses supply the key prefix and the string
 * conversion. Each public overload builds the context and hands off to a private method that
 * prepends getBandanaKey() to the caller's key. setBandanaManager must be called before any get or
 * set, because both use the manager directly.
 */
package com.brineren.confluence.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.opensymphony.util.TextUtils;

public abstract class AbstractBandanaDao
{
    private BandanaManager bandanaManager;

    /**
     * One shared, stateless context object reused by every global-scope read and write.
     */
    private static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    public abstract String getBandanaKey();

    protected abstract String serialize( Object object );

    protected abstract Object deserialize( String value ) throws Exception;


    public Object getValue( String spaceKey, String key ) throws Exception
    {
        return getValue( key, new ConfluenceBandanaContext( spaceKey ) );
    }


    public Object getValue( Space space, String key ) throws Exception
    {
        return getValue( key, new ConfluenceBandanaContext( space ) );
    }


    public Object getValue( String key ) throws Exception
    {
        return getValue( key, GLOBAL_CONTEXT );
    }


    private Object getValue( String key, ConfluenceBandanaContext context ) throws Exception
    {
        // The stored key is the prefix joined to the caller's key, e.g. prefix "cfg." with key "a"
        // reads entry "cfg.a"; an entry that is not a String fails at this cast.
        String xml = ( String ) bandanaManager.getValue( context, getBandanaKey() + key );

        // A missing or empty entry returns null without calling deserialize.
        if ( !TextUtils.stringSet( xml ) )
        {
            return null;
        }

        return deserialize( xml );
    }


    public void setValue( String spaceKey, String key, Object object )
    {
        this.setValue( new ConfluenceBandanaContext( spaceKey ), key, object );
    }


    public void setValue( Space space, String key, Object object )
    {
        this.setValue( new ConfluenceBandanaContext( space ), key, object );
    }


    public void setValue( String key, Object object )
    {
        this.setValue( GLOBAL_CONTEXT, key, object );
    }


    private void setValue( BandanaContext context, String key, Object object )
    {
        // There is no null check here, so a null object is passed on to serialize, and its result
        // is stored as is.
        bandanaManager.setValue( context, getBandanaKey() + key, serialize( object ) );
    }


    public void setBandanaManager( BandanaManager bandanaManager )
    {
        this.bandanaManager = bandanaManager;
    }
}
