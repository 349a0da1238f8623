/*
 * Gives the shared JAXB serializer both Board and Container, so its context can bind these types
 * when converting boards to and from XML.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.Container;

public class BoardXmlSerializer extends TableXmlSerializer<Board> implements BoardSerializer 
{
	@Override
    public Class[] getClasses() 
	{
		return new Class[] { Board.class, Container.class };
	}
}
