/*
 * Supplies the JAXB context for checklist XML with every column type and auxiliary class, so the
 * context can bind any column a checklist holds.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.types.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChecklistXmlSerializer extends TableXmlSerializer<Checklist> implements ChecklistSerializer
{
	private Class[] allClasses;	

	/**
	 * Builds the class array once, with Types.ALL_TYPES followed by Types.AUXCLASSES. It must be
	 * ready before afterPropertiesSet reads it through getClasses.
	 */
	public ChecklistXmlSerializer()
	{
		List<Class> classes = new ArrayList<Class>();
		classes.addAll(Arrays.asList(Types.ALL_TYPES));
		classes.addAll(Arrays.asList(Types.AUXCLASSES));
		allClasses = classes.toArray(new Class[classes.size()]);
	}

	@Override
	public <T> T deserializeColumn(String table, Class<T> columnType)
	{
		throw new IllegalArgumentException("not implemented");
	}

    @Override
    public String serializeColumn(Column column)
    {
        throw new IllegalArgumentException("not implemented");
    }    
	
	@Override
    public Class[] getClasses() 
	{
		return allClasses;
	}
}
