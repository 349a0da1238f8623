/*
 * Keyed Bandana context that also supplies its own serializer: values stored under it sit beneath
 * the global Confluence context and are written and read with XStream. The XStream instance
 * resolves classes through this class's loader, so types from this plugin can be rebuilt when
 * stored values are read back.
 */
package com.brineren.confluence.analytics;

import com.atlassian.confluence.setup.bandana.BandanaSerializer;
import com.atlassian.confluence.setup.bandana.BandanaSerializerFactory;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;
import com.atlassian.confluence.setup.bandana.XStreamBandanaSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

public class BandanaContext implements KeyedBandanaContext, BandanaSerializerFactory
{
	private final String context;
	private final XStream xStream;
	private final XStreamBandanaSerializer xStreamBandanaSerializer;
	
	public BandanaContext(String context)
	{
		this.context = context;
		xStream = new XStream(new PureJavaReflectionProvider());
		xStream.setClassLoader(getClass().getClassLoader());
		xStreamBandanaSerializer = new XStreamBandanaSerializer(xStream);
	}

	public com.atlassian.bandana.BandanaContext getParentContext()
	{
		return ConfluenceBandanaContext.GLOBAL_CONTEXT;
	}

	public boolean hasParentContext()
	{
		// Always true, matching getParentContext, which returns the global context.
		return true;
	}

	public String getContextKey()
	{
		return context;
	}

	public BandanaSerializer getSerializer()
	{
		return xStreamBandanaSerializer;
	}
}
