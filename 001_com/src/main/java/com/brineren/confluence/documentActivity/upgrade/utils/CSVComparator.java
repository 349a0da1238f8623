package com.brineren.confluence.documentActivity.upgrade.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns an empty string when both CSV texts match, allowing for known tolerated differences;
 * otherwise it returns a description of the first mismatch.
 */
public class CSVComparator {

    public static String compare(String oldCSV, String newCSV) {
        if (oldCSV == null || newCSV == null) return "Some of the CSV files are null";
        // Exactly one empty. Two empty texts both split to a single empty line and match.
        if (oldCSV.isEmpty() ^ newCSV.isEmpty()) return "One of the CSV files is empty";
        // Accepts any line-ending style. split drops trailing empty strings, so "a\n" and "a"
        // compare equal.
        String[] oldCSVlines = oldCSV.split("\r\n|\r|\n");
        String[] newCSVlines = newCSV.split("\r\n|\r|\n");
        if (oldCSVlines.length != newCSVlines.length) return "The number of lines in the CSV files does not match";

        for (int i = 0; i < oldCSVlines.length; i++) {
            String oldCSVLine = oldCSVlines[i];
            String newCSVLine = newCSVlines[i];
            if (!oldCSVLine.equals(newCSVLine)) {
                //ignore version differences in read-ack lines
                if (oldCSVLine.contains("read-ack")) {
                    // difference returns the new line from its first differing character, e.g.
                    // "x,b" vs "x,version" gives "version". Nothing after that point is checked.
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if (diff.startsWith("v")) {
                        continue;
                    }
                }
                //ignore version differences in due date expiry lines
                if (oldCSVLine.contains("duedaterecordexpiry") && oldCSVLine.contains("Due date on task")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if (diff.startsWith("v")) {
                        continue;
                    }
                }
                //accept the new cloud plugin key in place of the old one
                if (oldCSVLine.contains("com.brineren.workflow") && newCSVLine.contains("com.brineren.cloud.approvals")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if (diff.startsWith("cloud.approvals") && allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "com.brineren.workflow", "com.brineren.cloud.approvals")) {
                        continue;
                    }
                }
                //accept the new app key in place of the old one
                if (oldCSVLine.contains("com.brineren.workflow") && newCSVLine.contains("com.brineren.workflow.approvals")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if (diff.startsWith(".approvals") && allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "com.brineren.workflow", "com.brineren.workflow.approvals")) {
                        continue;
                    }
                }
                //accept an anonymous user where the old line has an empty value
                if (newCSVLine.contains("anonymous")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    // An empty old field shows up as "" after splitting, e.g. "a,,b" vs
                    // "a,anonymous,b".
                    if (diff.startsWith("anonymous") && allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "", "anonymous")) {
                        continue;
                    }
                }
                //accept anonymous in assignment and unassignment lines
                if (newCSVLine.contains("approval-assignment") && newCSVLine.contains("to anonymous") && oldCSVLine.contains("to at")){
                    continue;
                }
                if (newCSVLine.contains("approval-unassignment") && newCSVLine.contains("unassigned anonymous from") && oldCSVLine.contains("unassigned from")){
                    continue;
                }

                // The index is zero-based.
                return "Non matching line " + i + ":\n\nOld CSV file:\n" + oldCSVlines[i] + "\n\nNew CSV file:\n" + newCSVlines[i];
            }
        }
        return "";
    }

    /**
     * Splits on plain commas with no quote handling, and field counts must match. A field may
     * differ only when old equals the first excluded value and new equals the second. Trailing
     * empty fields are kept, so an empty last field counts like any other field.
     */
    private static boolean allValuesAreEqualsWithExclusion(String oldCSVLine, String newCSVLine, String oldValueToExclude, String newValueToExclude) {
        String[] oldFields = oldCSVLine.split(",", -1);
        String[] newFields = newCSVLine.split(",", -1);
        if (oldFields.length == newFields.length) {
            for (int i = 0; i < oldFields.length; i++) {
                String oldField = oldFields[i];
                String newField = newFields[i];
                if (!(oldField.equals(oldValueToExclude) && newField.equals(newValueToExclude)) && !oldField.equals(newField)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
