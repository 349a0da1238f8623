/*
 * Extends the checklist serializer contract with converting a single column to and from a string.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.Column;

public interface ChecklistSerializer extends Serializer<Checklist>
{
	<T> T deserializeColumn(String table, Class<T> columnType);
	String serializeColumn(Column column);
}
