/*
 * Renders a board macro to markup and moves cards written in the macro body into the board's
 * stored cards; the listed formats are the output types treated as page export.
 */
package com.brineren.confluence.boards.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.boards.macro.BoardMacroParameters;

public interface BoardExportService {
    String[] SUPPORTED_EXPORT_FORMATS = {"pdf", "word", "preview"};

    String renderBoard(BoardMacroParameters parameters) throws MacroException;

    void importMarkupCards(BoardMacroParameters parameters, ContentEntityObject entityObject) throws MacroException;
}
