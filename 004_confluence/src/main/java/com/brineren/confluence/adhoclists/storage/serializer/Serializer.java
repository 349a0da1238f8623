/*
 * Converts a Table subtype to a string and back. The JSON and XML base classes implement it.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.model.Table;

public interface Serializer<T extends Table>
{
	String serialize(T table);
	T deserialize(String table);
}
