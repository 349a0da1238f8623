package com.brineren.confluence.adhoclists.boards.view.model;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.boards.model.Board;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Board model objects ready for rendering
 */
public class ResolvedBoard {
    /**
     * A board is held as rows of columns, and each column holds containers.
     */
    Board board;
    /**
     * This is the same list that getRows returns, so callers can change it directly.
     */
    public List<Row> rows;

    public ResolvedBoard(Board board) {
        this.board = board;
        rows = new ArrayList<Row>();
    }


    public Row addRow(String header, String footer) {
        Row row = new Row(header, footer);
        rows.add(row);
        return row;
    }

    public ResolvedBoard setMoveCaptions() {
        // With zero or one row no captions are assigned, and every list keeps a null move caption.
        if (rows.size() <= 1) {
            return this;
        }

        // Any exception stops the pass, and lists not yet reached keep their previous caption.
        try {
            // Determine move captions for each list
            // Logic:
            //  - Display list caption, if defined
            //  - Display column header, if defined
            //  - If this is not the first row, and the current row has the same number of columns as the first row,
            //    display the column header from the first row, place in the same column, if defined
            //  - Use the list key as fallback
            Row previous = null;
            for (Row row : rows) {
                // This is the column index, used to line up with the matching column of the first
                // row.
                int i=0;
                for (Column column : row) {
                    for (ResolvedContainer list : column) {
                        // Captions taken from column headers are HTML-encoded by Column.getHeader,
                        // while list captions and keys are used as they are.
                        if (isSet(list.getCaption())) {
                            list.setMoveCaption(list.getCaption());
                        } else if (isSet(column.getHeader())) {
                            list.setMoveCaption(column.getHeader());
                        } else if  (previous != null && previous.size() == row.size()) {
                            Column previousColumn = previous.get(i);
                            if (isSet(previousColumn.getHeader())) {
                                list.setMoveCaption(previousColumn.getHeader());
                            } else {
                                list.setMoveCaption(list.getKey());
                            }
                        } else {
                            list.setMoveCaption(list.getKey());
                        }
                    }
                    i++;
                }
                if (previous == null) {
                    previous = row;
                }
            }
        } catch (Exception e) {
            // Failing to generate proper titles is not critical
        }
        return this;
    }

    private boolean isSet(String str) {
        // A value made only of whitespace counts as unset.
        return str != null && str.trim().length() > 0;
    }

    public class Row extends ArrayList<Column> {

        private String header;

        private String footer;

        public Row(String header, String footer) {
            this.header = header;
            this.footer = footer;
        }

        public Column addColumn(String header, String footer) {
            Column column = new Column(header, footer);
            this.add(column);
            return column;
        }

        public int getColumnWidth() {
            // This is an integer percentage, e.g. 3 columns gives 33. A row needs at least one
            // column, because an empty row throws ArithmeticException.
            return 100 / this.size();
        }

        /**
         * @return html-encoded header
         */
        @HtmlSafe
        public String getHeader() {
            // Unlike Column, this encodes the header even when it is unset, instead of returning
            // null.
            return GeneralUtil.htmlEncode(header);
        }

        /**
         * @return html-encoded footer
         */
        @HtmlSafe
        public String getFooter() {
            return GeneralUtil.htmlEncode(footer);
        }

    }

    public class Column extends ArrayList<ResolvedContainer> {

        private String header;

        private String footer;

        public Column(String header, String footer) {
            this.header = header;
            this.footer = footer;
        }

        /**
         * @return html-encoded header
         */
        @HtmlSafe
        public String getHeader() {
            // An unset header returns null instead of an encoded empty string, so isSet in
            // setMoveCaptions treats it as missing.
            if (!TextUtils.stringSet(header)) {
                return null;
            } else {
                return GeneralUtil.htmlEncode(header);
            }
        }

        /**
         * @return html-encoded footer
         */
        @HtmlSafe
        public String getFooter() {
            if (!TextUtils.stringSet(footer)) {
                return null;
            } else {
                return GeneralUtil.htmlEncode(footer);
            }
        }
    }

    public Board getBoard() {
        return board;
    }

    public List<Row> getRows() {
        return rows;
    }


}
