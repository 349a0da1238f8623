/*
 * Board-specific table manager that supplies AbstractTableManager with XML, JSON and mock
 * serialization for boards, plus the storage key, macro name, default name and empty board
 * template. Both deserialize methods catch any exception, log it and return null, so a malformed
 * body yields null rather than an exception. The serialize methods are not guarded. Mock boards go
 * through their own serializer, and BoardModuleDescriptor is named as the module type for bundled
 * boards.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoclists.content.ComalaPropertiesSetManager;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.storage.serializer.BoardJsonSerializer;
import com.brineren.confluence.adhoclists.storage.serializer.BoardXmlSerializer;
import com.brineren.confluence.adhoclists.storage.serializer.MockBoardSerializer;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.Container;
import com.brineren.confluence.boards.model.MockBoard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBoardManager extends AbstractTableManager<Board> implements BoardManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultBoardManager.class);

    private BoardXmlSerializer boardXmlSerializer;
    private BoardJsonSerializer boardJsonSerializer;
    private MockBoardSerializer mockBoardSerializer;

    public DefaultBoardManager(BandanaManager bandanaManager,
                               TransactionTemplate transactionTemplate,
                               PluginAccessor pluginAccessor,
                               ComalaPropertiesSetManager contentPropertyManager,
                               SearchManager searchManager,
                               AnyTypeDao anyTypeDao,
                               PageManager pageManager,
                               XhtmlContent xhtmlContent,
                               BoardXmlSerializer boardXmlSerializer,
                               BoardJsonSerializer boardJsonSerializer,
                               MockBoardSerializer mockBoardSerializer) {

        super(bandanaManager, transactionTemplate, pluginAccessor, contentPropertyManager, searchManager, anyTypeDao, pageManager, xhtmlContent);

        this.boardXmlSerializer = boardXmlSerializer;
        this.boardJsonSerializer = boardJsonSerializer;
        this.mockBoardSerializer = mockBoardSerializer;
    }

    @Override
    public Board deserialize(final String body) {
        // Any failure from the XML serializer, including runtime exceptions, is logged with an
        // empty message and becomes a null result, so callers must check for null.
        try {
            return boardXmlSerializer.deserialize(body);
        } catch (Exception e) {
            log.error("", e);
        }

        return null;
    }

    @Override
    public String serialize(final Board board) {
        // No try/catch here, so serializer errors propagate to the caller.
        return boardXmlSerializer.serialize(board);
    }

    @Override
    public Board deserializeJson(String body) {
        // Same handling as deserialize: a failure is logged and null is returned.
        try {
            return boardJsonSerializer.deserialize(body);
        } catch (Exception e) {
            log.error("", e);
        }

        return null;
    }

    @Override
    public String serializeJson(Board template) {
        return boardJsonSerializer.serialize(template);
    }

    @Override
    protected String serializeMock(Table mock) {
        // The cast means only MockBoard instances can be passed; any other Table subtype raises
        // ClassCastException.
        return mockBoardSerializer.serialize((MockBoard) mock);
    }

    @Override
    protected Table deserializeMock(String mock) {
        // The result is declared as Table, so callers wanting MockBoard members must cast it.
        return mockBoardSerializer.deserialize(mock);
    }

    @Override
    protected Class getDescriptorClass() {
        return BoardModuleDescriptor.class;
    }

    @Override
    public String getBandanaKey() {
        // A constant key string for boards, distinct from the checklist manager's key.
        return "adhoclists.templates.boards";
    }

    @Override
    public String getMacroName() {
        return "adhocboard";
    }

    @Override
    public Board makeEmpty() {
        // A new board is of LABEL type, with its name and description taken from localized message
        // keys.
        Board board = new Board(ConfluenceActionSupport.getTextStatic("adhoclists.rte.boards.select.new"), Board.Type.LABEL);
        board.setDescription(ConfluenceActionSupport.getTextStatic("adhoclists.rte.boards.select.new.description"));
        // The chained calls add a column to the new row and a new Container to that column, giving
        // one row holding one column with one container.
        board.addRow().addColumn().add(new Container());

        return board;
    }

    @Override
    protected String getDefaultNewTableName() {
        // Same message key as the board name in makeEmpty.
        return ConfluenceActionSupport.getTextStatic("adhoclists.rte.boards.select.new");
    }
}
