/*
 * Module descriptor for bundled Board tables that chooses one of two injected serializers,
 * selected by bean name through the qualifiers. If the descriptor's inherited format contains
 * "json" in any letter case, the body goes to the JSON serializer. Any other format, or no format
 * at all, goes to the XML serializer.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.plugin.module.ModuleFactory;
import com.brineren.confluence.adhoclists.storage.serializer.BoardSerializer;
import com.brineren.confluence.boards.model.Board;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class BoardModuleDescriptor extends TableModuleDescriptor<Board> 
{
    private static final Logger log = LoggerFactory.getLogger(BoardModuleDescriptor.class);

    private final BoardSerializer boardXmlSerializer;
    private final BoardSerializer boardJsonSerializer;

    public BoardModuleDescriptor(@Qualifier("boardXmlSerializer") BoardSerializer boardXmlSerializer, @Qualifier("boardJsonSerializer") BoardSerializer boardJsonSerializer, ModuleFactory moduleFactory)
    {
        super(moduleFactory);
        this.boardXmlSerializer = boardXmlSerializer;
        this.boardJsonSerializer = boardJsonSerializer;
    }

    @Override
    protected Board deserialize(String body)
    {
        // A null format skips the lowercase call and falls back to XML; "JSON" is lowercased to
        // "json" and selects the JSON serializer.
        if (this.format != null && this.format.toLowerCase().contains("json")) {
            return boardJsonSerializer.deserialize(body);
        } else {
            return boardXmlSerializer.deserialize(body);
        }
    }
}
