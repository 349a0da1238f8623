/*
 * Defines one Bandana storage context for this plugin's settings, with the global Confluence
 * context as its parent and an XStream-based serializer for the values it stores.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.BandanaSerializer;
import com.atlassian.confluence.setup.bandana.BandanaSerializerFactory;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;
import com.atlassian.confluence.setup.bandana.XStreamBandanaSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

public class BrinerenBandanaContext implements KeyedBandanaContext, BandanaSerializerFactory {
    /**
     * Shared instance; because the constructor is private, this is the only object of the class.
     */
    public static BrinerenBandanaContext BRINEREN_CONTEXT = new BrinerenBandanaContext();
    private final XStream xStream = new XStream(new PureJavaReflectionProvider());
    private static final String BRINEREN_CONTEXT_KEY = "_BRINEREN";
    private final XStreamBandanaSerializer xStreamBandanaSerializer;

    private BrinerenBandanaContext() {
        // XStream resolves stored class names through the loader that loaded this class, so types
        // defined alongside it can be rebuilt when values are read back.
        xStream.setClassLoader(getClass().getClassLoader());
        xStreamBandanaSerializer = new XStreamBandanaSerializer(xStream);
    }

    public BandanaContext getParentContext() {
        return ConfluenceBandanaContext.GLOBAL_CONTEXT;
    }

    public boolean hasParentContext() {
        return true;
    }

    public String getContextKey() {
        return BRINEREN_CONTEXT_KEY;
    }


    public BandanaSerializer getSerializer() {
        return xStreamBandanaSerializer;
    }
}
