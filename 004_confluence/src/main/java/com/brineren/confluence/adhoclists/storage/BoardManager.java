/*
 * Table manager whose tables are Board instances.
 */
package com.brineren.confluence.adhoclists.storage;

import com.brineren.confluence.boards.model.Board;

public interface BoardManager extends TableManager<Board> 
{
}
