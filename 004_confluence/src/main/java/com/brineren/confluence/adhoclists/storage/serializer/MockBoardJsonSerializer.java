/*
 * Names MockBoard as the target class, so the shared Jackson serializer reads and writes MockBoard
 * objects as JSON.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.boards.model.MockBoard;

public class MockBoardJsonSerializer extends TableJasonSerializer<MockBoard> implements MockBoardSerializer
{
	@Override
	protected Class getTableClass()
	{
		return MockBoard.class;
	}
}
