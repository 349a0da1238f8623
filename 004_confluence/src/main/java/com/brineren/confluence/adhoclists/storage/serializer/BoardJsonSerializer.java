/*
 * Names Board as the target class, so the shared Jackson serializer reads and writes boards as
 * JSON.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.boards.model.Board;

public class BoardJsonSerializer extends TableJasonSerializer<Board> implements BoardSerializer 
{
	@Override
	protected Class getTableClass()
	{
		return Board.class;
	}
	
}
