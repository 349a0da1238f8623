/*
 * Holds the shared state of a recorded workflow step: who performed it, when it happened, and an
 * optional comment. Subclasses supply the message key and the attribute map. Equality and hashing
 * cover performer, date and comment, while equalsIgnoreDateAndComment checks only the runtime
 * class and the performer. Ordering sorts by date first and performer second. The two toString
 * forms build short log text from the same fields plus the subclass attributes.
 */
package com.brineren.confluence.states.model;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.util.FancyDateFormatter;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for the activities recorded by a performer at a given date, with an optional comment.
 */
public abstract class Activity implements Comparable<Activity>, com.brineren.workflow.model.Activity {
    private String performer;
    private Date date;
    private String comment;

    public Activity() {
        super();
    }

    /**
     * Sets only the performer and the date; the comment stays null until setComment is called.
     */
    protected Activity(String performer, Date date) {
        super();
        this.performer = performer;
        this.date = date;
    }

    /**
     * Subclasses return their extra key/value data here, and toString passes every entry through
     * attributesToString.
     */
    public abstract Map<String, String> getAttributes();

    /**
     * @return the ui-message key of this activity
     */
    public abstract String getActivityKey();

    /**
     * @return the css-class to be used to style this activity
     */
    public String getCssClass() {
        // The CSS class defaults to the activity key, so an activity keyed deletion is styled with
        // class deletion unless a subclass overrides this.
        return getActivityKey();
    }

    @Override
    @HtmlSafe
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    @Deprecated
    public String getUserName() {
        // This is an alias: the user name is the performer, and setUserName writes the same field.
        return getPerformer();
    }

    @Override
    public String getPerformer() {
        return performer;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public String getFancyDate() {
        return FancyDateFormatter.decorateDateTimePretty(date, false);
    }

    public void setUserName(String userName) {
        this.performer = userName;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        // Class and performer must match before date and comment are compared, and the cast below
        // relies on that check having confirmed the same class.
        if (equalsIgnoreDateAndComment(o) == false) {
            return false;
        } else {
            Activity activity = (Activity) o;

            if (!Objects.equals(date, activity.date)) {
                return false;
            } else if (!Objects.equals(comment, activity.comment)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Compares only the class and the performer of the activities.
     */
    public boolean equalsIgnoreDateAndComment(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Activity activity = (Activity) o;

        if (!Objects.equals(performer, activity.performer))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal activities get the same
        // hash.
        int result = performer != null ? performer.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Activity otherActivity) {
        // leading parameter to check
        if (this.date == null) {
            if (otherActivity.date != null) {
                return -1;
            }
        } else if (otherActivity.date == null) {
            return +1;
        } else if (this.date.getTime() < otherActivity.date.getTime()) {
            return -1;
        } else if (this.date.getTime() > otherActivity.date.getTime()) {
            return +1;
        }

        // The dates tie when control reaches here, so performers decide. Nulls come first, then
        // natural String order, so alice before bob at the same time gives a negative result.
        if (this.performer == null) {
            if (otherActivity.performer != null) {
                return -1;
            } else {
                return 0;
            }
        } else if (otherActivity.performer == null) {
            return +1;
        } else {
            return this.performer.compareTo(otherActivity.performer);
        }
    }

    /**
     * convenience method for a quick short readable string.
     */
    @Override
    public String toString() {
        // Builds text such as Activity{deletion by alice on <date>} and adds a quoted, shortened
        // comment only when the comment has non-whitespace content.
        return "Activity{" +
                getActivityKey() +
                " by " + performer +
                " on " + date +
                (comment != null && comment.trim().length() > 0 ? " \"" + trimmedComment() + "\" " : "") +
                attributesToString() +
                '}';
    }

    public String getSignatureMode() {
        return "";
    }

    /**
     * Gives a compact form such as by alice (looks fine). Newlines are deleted from the comment
     * rather than replaced, and a blank comment adds nothing.
     */
    public static String toString(Activity activity) {
        StringBuffer sb = new StringBuffer();
        sb.append("by ").append(activity.getPerformer());
        if (StringUtils.isNotBlank(activity.getComment())) {
            sb.append(" (").append(activity.getComment().replaceAll("\n", "")).append(")");
        }
        return sb.toString();
    }

    private String attributesToString() {
        StringBuffer sb = new StringBuffer();
        String separator = "";
        // Joins entries as key=value separated by a comma and a space, so one entry state=draft
        // yields state=draft and an empty map yields an empty string.
        for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
            sb.append(separator).append(entry.getKey()).append("=").append(entry.getValue());
            separator = ", ";
        }
        return sb.toString();
    }

    private String trimmedComment() {
        // Newlines become spaces before trimming, then anything over 20 characters is cut, so a
        // 26-character comment keeps its first 20 characters plus an ellipsis.
        String tmp = comment.replaceAll("\n", " ").trim();
        if (tmp.length() > 20) {
            return tmp.substring(0, 20) + "...";
        } else {
            return tmp;
        }
    }
}
