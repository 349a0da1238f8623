/*
 * Supplies XML conversion for the Bandana DAO using XStream. The XStream instance is built in
 * afterPropertiesSet, which Spring calls after injection. Until then xStream is null, so serialize
 * and deserialize work only after that call.
 */
package com.brineren.confluence.dao;

import com.thoughtworks.xstream.XStream;

import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractXstreamBandanaDao
        extends AbstractBandanaDao
        implements InitializingBean
{

    private XStream xStream;

    protected abstract void registerAliases( XStream xStream );


    protected String serialize( Object object )
    {
        // A null object becomes a null string, which is then stored as the value.
        if ( object == null )
        {
            return null;
        }

        return xStream.toXML( object );
    }


    protected Object deserialize( String value ) throws Exception
    {
        return xStream.fromXML( value );
    }


    public void afterPropertiesSet() throws Exception
    {
        xStream = new XStream();
        // The concrete subclass's class loader lets XStream resolve classes visible to that
        // subclass.
        xStream.setClassLoader( getClass().getClassLoader() );
        // Aliases are registered last, on the fully set-up instance.
        registerAliases( xStream );
    }
}
