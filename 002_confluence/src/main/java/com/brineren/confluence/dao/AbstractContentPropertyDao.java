/*
 * Stores objects as text properties on a content entity through ContentPropertyManager. Either one
 * property is named by getPropertyKey() alone, or several are named by that prefix plus a
 * caller-given suffix. Reads give null for absent or empty text, and writing a null object stores
 * null text. setContentPropertyManager must be called before any read or write.
 */
package com.brineren.confluence.dao;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.opensymphony.util.TextUtils;

public abstract class AbstractContentPropertyDao
{
    private ContentPropertyManager contentPropertyManager;

    protected abstract String getPropertyKey();

    protected abstract String serialize( Object object );

    protected abstract Object deserialize( String value ) throws Exception;


    public Object getProperty( ContentEntityObject ceo ) throws Exception
    {
        // Uses the bare property key, so this read only sees values written by the two-argument
        // setProperty.
        String xml = contentPropertyManager.getTextProperty( ceo, getPropertyKey() );

        if ( !TextUtils.stringSet( xml ) )
        {
            return null;
        }

        return deserialize(xml);
    }


    public Object getProperty( ContentEntityObject ceo, String key ) throws Exception
    {
        // Prefix plus suffix, e.g. prefix "p." and key "2" reads property "p.2".
        String xml = contentPropertyManager.getTextProperty( ceo, getPropertyKey() + key );

        if ( !TextUtils.stringSet( xml ) )
        {
            return null;
        }

        return deserialize(xml);
    }


    public void setProperty( ContentEntityObject ceo, Object object )
    {
        String xml = null;

        // A null object skips serialize and writes null text for the property.
        if ( object != null )
        {
            xml = serialize(object);
        }

        contentPropertyManager.setTextProperty( ceo, getPropertyKey(), xml );
    }


    public void setProperty( ContentEntityObject ceo, Object object, String key )
    {
        String xml = null;

        if ( object != null )
        {
            xml = serialize(object);
        }

        // The suffix comes last here but second in getProperty, so the two overloads differ in
        // argument order.
        contentPropertyManager.setTextProperty( ceo, getPropertyKey() + key, xml );
    }


    public void setContentPropertyManager( ContentPropertyManager contentPropertyManager )
    {
        this.contentPropertyManager = contentPropertyManager;
    }
}
