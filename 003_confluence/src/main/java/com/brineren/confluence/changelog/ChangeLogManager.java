/*
 * Keeps a per-value history of changes on a content entity, stored as XStream XML in metadata
 * under a "changelog."-prefixed key. Each logged change reads that value's list, puts a new entry
 * at its front and writes the whole list back. Reading gathers the prefixed metadata names, cuts
 * each matching list to a per-name limit, merges them, sorts with ChangeLogEntryComparator and
 * applies an overall limit.
 */
package com.brineren.confluence.changelog;

import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.changelog.model.ChangeLogEntry;
import com.brineren.confluence.utils.MetadataSerializer;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeLogManager
{
    private static final Logger log = LoggerFactory.getLogger(ChangeLogManager.class);

    /**
     * Separates history keys from the plain value names they record; logChange refuses names that
     * already carry it.
     */
    private static final String CHANGELOG_PREFIX = "changelog.";

    private final XStreamManagerCompat xStreamManagerCompat;

    private final MetadataSerializer metadataSerializer;

    public ChangeLogManager(MetadataSerializer metadataSerializer, XStreamManagerCompat xStreamManagerCompat)
    {
        this.metadataSerializer = metadataSerializer;
        this.xStreamManagerCompat = xStreamManagerCompat;
        
    }

    public void logChange(ContentEntityObject contentEntityObject, String valueName,  String oldValue,  String newValue)
    {
        logChange(contentEntityObject, valueName, oldValue, newValue, false);
    }

    /**
     * @param added - if true - added label, if false - removed
     */
    public void logLabelChange(ContentEntityObject contentEntityObject, String labelName, boolean added)
    {
    	logChange(contentEntityObject, labelName, null, added ? "Added" : "Removed", true);
    }
    
    /**
     * Both public logging methods end here. Label changes pass a null old value and "Added" or
     * "Removed" as the new value.
     */
    private void logChange(ContentEntityObject contentEntityObject, String valueName,  String oldValue,  String newValue, boolean isLabel)
    {
        // do not log changes in "changelog.*"
        if (valueName.startsWith(CHANGELOG_PREFIX))
            return;

        String key = makeChangeLogKey(valueName);
        List<ChangeLogEntry> changeLog = getChangeLog(contentEntityObject, key);
        // Records the name of the user authenticated on the current thread, or null when there is none.
        String userName = AuthenticatedUserThreadLocal.get() != null ? AuthenticatedUserThreadLocal.get().getName() : null;
        ChangeLogEntry changeLogEntry = new ChangeLogEntry(userName, new Date(), valueName, oldValue, newValue, isLabel);
        // Index 0 keeps each stored list newest first, which getChangeLogPortion relies on.
        changeLog.add(0, changeLogEntry);
        setChangeLog(contentEntityObject, key, changeLog);
    }

    /**
     * An empty valueNamesList selects every logged name, and 0 for either limit means no limit.
     * For example, with maxEntriesPerName 2 and maxEntries 3, two names holding 5 entries each
     * give 2 + 2 = 4 entries, which are sorted and cut to the first 3.
     */
    public List<ChangeLogEntry> getChangeLog(ContentEntityObject contentEntityObject, List<String> valueNamesList, int maxEntries, int maxEntriesPerName, boolean mostRecentFirst)
    {
        List<ChangeLogEntry> entries = new ArrayList<ChangeLogEntry>();

        String[] loggedNames = metadataSerializer.getMetadataNames(contentEntityObject);
        for (String loggedName : loggedNames)
        {
            if (loggedName.startsWith(CHANGELOG_PREFIX))
            {
                if (valueNamesList.size() == 0)
                {
                    // Stripping the prefix and adding it again rebuilds the same key as
                    // loggedName.
                    List<ChangeLogEntry> nameEntries = getChangeLog(contentEntityObject, makeChangeLogKey(loggedName.substring(CHANGELOG_PREFIX.length())));
                    entries.addAll( getChangeLogPortion(nameEntries, maxEntriesPerName, mostRecentFirst));
                } else {
                    // Add the name/changelog if it's in the list of names
                    if (valueNamesList.contains(loggedName.substring(CHANGELOG_PREFIX.length())))
                    {
                        List<ChangeLogEntry>nameEntries = getChangeLog(contentEntityObject, loggedName);
                        entries.addAll( getChangeLogPortion(nameEntries, maxEntriesPerName, mostRecentFirst));
                    }
                }
            }
        }

        // Sorting is needed because the merged lists arrive grouped by name.
        Collections.sort(entries, new ChangeLogEntryComparator(mostRecentFirst));  
        if (maxEntries != 0 && entries.size() > maxEntries)
    	    return entries.subList(0, maxEntries);
        return entries;
    }


    /**
     * Only oldest-first requests are re-sorted, because stored lists are already newest first. The
     * per-name cut therefore keeps the entries that come first in the requested order.
     */
    private List<ChangeLogEntry> getChangeLogPortion(List<ChangeLogEntry> allEntries, int maxEntries, boolean mostRecentFirst)
    {
	if (allEntries.size() == 0)
	    return allEntries;
	if (!mostRecentFirst)
	    Collections.sort(allEntries, new ChangeLogEntryComparator(mostRecentFirst));  
	if (maxEntries != 0 && allEntries.size() > maxEntries)
    	    return allEntries.subList(0, maxEntries);
	return allEntries;
    }

    @SuppressWarnings("unchecked")
    private List<ChangeLogEntry> getChangeLog(ContentEntityObject contentEntityObject, String logKey)
    {
        String rawlog = metadataSerializer.getMetadataValue(contentEntityObject, logKey);

        if (!TextUtils.stringSet(rawlog))
        {
            return new ArrayList<ChangeLogEntry>();
        }

        try
        {
            return (List<ChangeLogEntry>) xStreamManagerCompat.fromXML(rawlog);
        } catch (Exception e)
        {
            log.error("error deserializing change log. See CHK-29", e);
        }

        return new ArrayList<ChangeLogEntry>();
    }

    private void setChangeLog(ContentEntityObject contentEntityObject, String logKey, List<ChangeLogEntry> changeLog)
    {
        String rawLog = xStreamManagerCompat.toXML(changeLog);
        metadataSerializer.setMetadataValue(contentEntityObject, logKey, rawLog);
    }

    private String makeChangeLogKey(String valueName)
    {
        return CHANGELOG_PREFIX + valueName;
    }

}
