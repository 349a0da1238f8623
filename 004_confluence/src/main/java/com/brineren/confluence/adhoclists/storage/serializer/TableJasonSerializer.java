/*
 * Converts tables to and from JSON with a single Jackson mapper that Spring's afterPropertiesSet
 * creates. The mapper reads JAXB annotations instead of Jackson ones and leaves null properties
 * out of the output. Subclasses only name the concrete class to read into. Both directions log
 * failures and return null rather than throw.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.model.Table;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class TableJasonSerializer<T extends Table> implements Serializer<T>, InitializingBean
{
	private static final Logger log = LoggerFactory.getLogger(TableJasonSerializer.class);
	/**
	 * Stays null until afterPropertiesSet runs, so any call before bean initialization fails.
	 */
	protected ObjectMapper mapper;


	@Override
	public String serialize(T table)
	{
		StringWriter wr = new StringWriter();
		try
		{
			mapper.writeValue(wr, table);
			return wr.toString();
		}
		catch (IOException ex)
		{
			log.error("", ex);
			return null;
		}
	}

	protected abstract Class getTableClass();

	/**
	 * Reads into the class that getTableClass supplies. Any exception gives null, and debug
	 * logging adds the stack trace to the logged input text.
	 */
	@Override
	public T deserialize(String table)
	{
		try
		{
                        return (T) mapper.readValue(table, getTableClass());
		}
		catch (Exception ex)
		{
			if (log.isDebugEnabled())
			{
				log.error("Error deserializing " + table, ex);
			}
			else
			{
				log.error("Error deserializing " + table);
			}
			return null;
		}
	}

	/**
	 * The JAXB introspector is installed for both reading and writing, so both directions use the
	 * same field names. Null fields are omitted when writing.
	 */
	public void afterPropertiesSet() throws Exception
	{
		this.mapper = new ObjectMapper();
		AnnotationIntrospector introspector = new JaxbAnnotationIntrospector();
		mapper.setDeserializationConfig( mapper.getDeserializationConfig().withAnnotationIntrospector(introspector));
		mapper.setSerializationConfig( mapper.getSerializationConfig().withAnnotationIntrospector(introspector));
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
}
