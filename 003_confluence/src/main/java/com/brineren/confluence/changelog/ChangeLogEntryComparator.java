/*
 * Orders change log entries by date counted in whole minutes, then by user id, then by exact
 * millisecond time. The date steps are reversed when the most recent entries are wanted first.
 */
package com.brineren.confluence.changelog;

import com.brineren.confluence.changelog.model.ChangeLogEntry;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class ChangeLogEntryComparator implements Comparator
{
    /**
     * Holds -1 for newest-first or 1 for oldest-first, and multiplies each date-based result.
     */
    int orderFactor;

    public ChangeLogEntryComparator(boolean mostRecentFirst)
    {
	orderFactor = mostRecentFirst ? -1 : 1;
    }
    
    public int compare(Object o1, Object o2)
    {
        ChangeLogEntry c1 = (ChangeLogEntry) o1;
        ChangeLogEntry c2 = (ChangeLogEntry) o2;

        long d1 = c1.getDate().getTime();
        long d2 = c2.getDate().getTime();

        // Entries in the same minute are ordered by user. For example, 90000 ms and 119999 ms both
        // give minute 1.
        long d1minutes = d1 / 1000 / 60;
        long d2minutes = d2 / 1000 / 60;

        if (d1minutes < d2minutes)
            return -1 * orderFactor;

        if (d1minutes == d2minutes)
        {
            // StringUtils.compare puts a null user id before any non-null one. This result is
            // returned without orderFactor, so users stay in ascending order in both directions.
            int cmp = StringUtils.compare(c1.getUserId(), c2.getUserId());
            if (cmp == 0)
            {
                if (d1 < d2)
                    return -1 * orderFactor;
                else if (d1 > d2)
                    return 1 * orderFactor;
                return 0;
            } else
            {
                return cmp;
            }
        }

        return 1 * orderFactor;
    }
}
