/*
 * Reads and writes checklists as JSON through the inherited mapper, and adds the same conversion
 * for single columns. The mapper only exists after afterPropertiesSet has run.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.Column;

import java.io.IOException;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChecklistJsonSerializer extends TableJasonSerializer<Checklist> implements ChecklistSerializer
{
	private static final Logger log = LoggerFactory.getLogger(ChecklistJsonSerializer.class);
	
	@Override
	protected Class getTableClass()
	{
		return Checklist.class;
	}

	/**
	 * Parses the JSON text into the requested column class. An I/O or parse failure is logged and
	 * returns null instead of throwing.
	 */
	@Override
	public <T> T deserializeColumn(String table, Class<T> columnType)
	{
		T column = null;
		try
		{
			column = mapper.readValue(table, columnType);
		}
		catch (IOException ex)
		{
			log.error("", ex);
		}
		return column;
	}

    /**
     * Returns the column as JSON text, or null after logging if writing fails.
     */
    @Override
    public String serializeColumn(Column column) 
    {
        StringWriter wr = new StringWriter();
        try
		{
            mapper.writeValue(wr, column);
            return wr.toString();
		}
		catch (IOException ex)
		{
			log.error("", ex);
            return null;
		}
    }
}
