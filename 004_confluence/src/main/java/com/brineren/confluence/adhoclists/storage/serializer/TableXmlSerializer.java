/*
 * Converts tables to and from XML with a JAXB context that is built once from the classes each
 * subclass lists. The context is created in afterPropertiesSet, so both conversions need Spring
 * initialization first. A new marshaller or unmarshaller is created on each call, since JAXB
 * contexts can be shared but marshallers are not thread-safe. Failures are logged and give null.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.model.Table;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class TableXmlSerializer<T extends Table> implements Serializer<T>, InitializingBean
{
	private static final Logger log = LoggerFactory.getLogger(TableXmlSerializer.class);
	private JAXBContext context;	
	
	/**
	 * Must list every class that the context has to bind. It is called only from
	 * afterPropertiesSet.
	 */
	public abstract Class[] getClasses();

	@Override
	public String serialize(T table)
	{
		// Any exception during marshalling is logged and gives null.
		try
		{
			Marshaller m = context.createMarshaller();
			StringWriter wr = new StringWriter();
			m.marshal(table, wr);
			return wr.toString();
		}
		catch (Exception ex)
		{
			log.error("", ex);
			return null;
		}
	}

	@Override
	public T deserialize(String table)
	{
		// Only JAXBException is caught here, and it gives null after logging.
		try
		{
			Unmarshaller unm = context.createUnmarshaller();
			StringReader sr = new StringReader(table);
			return (T) unm.unmarshal(sr);
		}
		catch (JAXBException ex)
		{
			log.error("", ex);
			return null;
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		context = JAXBContext.newInstance(getClasses());
	}	
}
