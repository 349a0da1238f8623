/*
 * Narrows the generic serializer contract to MockBoard.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.boards.model.MockBoard;

public interface MockBoardSerializer extends Serializer<MockBoard>
{

}
