/*
 * Serializes due date records into indented XML text appended to a StringBuilder the caller
 * supplies. appendDueDateHistoryRecords wraps a list in a dueDateHistory element and writes each
 * entry through appendDueDateRecord. appendDueDateRecord puts user and date attributes on the
 * opening tag and writes child elements through append. Nested content is indented four spaces
 * deeper than its parent, and user names are resolved through a cache map the caller passes in and
 * shares across calls.
 */
package com.brineren.confluence.states.dao.sax;

import com.atlassian.core.util.XMLUtils;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.dao.DaoHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DueDateConverterHelper {
    private static final String USER_QNAME    = "user";
    private static final String DATE_QNAME    = "date";

    public static final String  DUEDATE_RECORD_CURRENT_QNAME     = "currentDueDateRecord";
    public static final String  DUEDATE_RECORD_HISTORIES_QNAME   = "dueDateHistory";
    public static final String  DUEDATE_RECORD_HISTORY_QNAME     = "dueDateRecord";

    public static final String  DUEDATE_RECORD_DUEDATE_QNAME     = "duedate";
    public static final String  DUEDATE_RECORD_EXPIRY_TRIGGERED_QNAME = "expiryTriggered";

    private static final String TAB4         = "    ";

    /**
     * A null record writes nothing. Example: indent "" and xmlName "currentDueDateRecord" with a
     * performer and date give an opening tag like <currentDueDateRecord  user="..." date="...">,
     * with two spaces after the name, because one space follows the name and another precedes each
     * attribute.
     */
    public static void appendDueDateRecord(final StringBuilder sb, final String indent,
            final DueDateRecord dueDateRecord, final String xmlName, Map<String, String> userNamesCache) {
        if(dueDateRecord != null) {
            sb.append(indent).append("<").append(xmlName).append(" ");

            if (dueDateRecord.getPerformer() != null) {
                sb.append(" ").append(USER_QNAME).append("=\"").append(
                        XMLUtils.escape(DaoHelper.getUserNameOrKey(dueDateRecord.getPerformer(), userNamesCache)))
                        .append("\"");
            }
            // date
            if (dueDateRecord.getDate() != null) {
                sb.append(" ").append(DATE_QNAME).append("=\"").append(
                        TimerUtils.getFormatter().format(dueDateRecord.getDate()))
                        .append("\"");
            }

            sb.append(">\n");

            // append duedate
            if (dueDateRecord.getDueDate() != null) {
                append(sb, indent + TAB4, DUEDATE_RECORD_DUEDATE_QNAME,
                        TimerUtils.getFormatter().format(dueDateRecord.getDueDate()));
            } else {
                // append skips blank values, so with no due date no duedate element is written at
                // all.
                append(sb, indent + TAB4, DUEDATE_RECORD_DUEDATE_QNAME, "");
            }

            // append whether this due date is an expiry triggered due date
            // If dueDateRecord.isExpiryTriggered() = false, we do not need to create this node.
            if (dueDateRecord.isExpiryTriggered()) {
                append(sb, indent + TAB4, DUEDATE_RECORD_EXPIRY_TRIGGERED_QNAME,
                        Boolean.toString(dueDateRecord.isExpiryTriggered()));
            }

            sb.append(indent).append("</").append(xmlName).append(">\n");
        }
    }

    /**
     * Add previous {@link DueDateRecord}s
     */
    public static void appendDueDateHistoryRecords(final StringBuilder sb, final String indent,
            final List<DueDateRecord> dueDateRecords, Map<String, String> userNamesCache) {
        // A null list writes nothing, while an empty list still writes an empty dueDateHistory
        // element; null entries are skipped by appendDueDateRecord.
        if (dueDateRecords != null) {
            sb.append(indent).append("<").append(DUEDATE_RECORD_HISTORIES_QNAME).append(">\n");

            for (DueDateRecord dueDateRecord : dueDateRecords) {
                appendDueDateRecord(sb, indent + TAB4, dueDateRecord, DUEDATE_RECORD_HISTORY_QNAME,
                        userNamesCache);
            }

            sb.append(indent).append("</").append(DUEDATE_RECORD_HISTORIES_QNAME).append(">\n");
        }
    }

    private static StringBuilder append(final StringBuilder sb, final String indent, String elementName, String value) {
        // Blank values produce no element; non-blank ones are XML-escaped and written on one line,
        // such as <duedate>...</duedate>, and the builder is returned for chaining.
        if (StringUtils.isNotBlank(value)) {
            value = XMLUtils.escape(value);
            sb.append(indent).append('<').append(elementName).append('>')
                .append(value).append("</").append(elementName).append(">\n");
        }
        return sb;
    }
}
