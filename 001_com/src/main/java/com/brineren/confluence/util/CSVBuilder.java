package com.brineren.confluence.util;

/**
 * Builds CSV text cell by cell: cells of a line are separated by commas, and a cell holding a comma,
 * quote or line break is quoted (with its quotes doubled).
 */
public class CSVBuilder {

    private final StringBuilder csv = new StringBuilder();
    private boolean lineStart = true;

    public CSVBuilder addCell(String value) {
        if (!lineStart) {
            csv.append(',');
        }
        String text = value == null ? "" : value;
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            text = '"' + text.replace("\"", "\"\"") + '"';
        }
        csv.append(text);
        lineStart = false;
        return this;
    }

    public CSVBuilder newLine() {
        csv.append("\r\n");
        lineStart = true;
        return this;
    }

    /**
     * A line of one cell.
     */
    public CSVBuilder addLine(String value) {
        return addCell(value).newLine();
    }

    public String get() {
        return csv.toString();
    }
}
