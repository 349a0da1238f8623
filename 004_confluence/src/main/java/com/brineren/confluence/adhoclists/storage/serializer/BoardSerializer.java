/*
 * Narrows the generic serializer contract to Board, so the JSON and XML board serializers share
 * one type.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.boards.model.Board;

public interface BoardSerializer extends Serializer<Board>
{
}
