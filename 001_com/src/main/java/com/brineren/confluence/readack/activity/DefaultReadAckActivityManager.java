/*
 * Keeps a page's read-ack activity history as a JSON array string in one content property,
 * accessed through ComalaPropertiesSetManager. Each element is an object with timestamp, status
 * and version keys. Reading parses the property into models. Adding re-reads it, appends the new
 * entry and writes back the whole array. Removing deletes the property.
 */
package com.brineren.confluence.readack.activity;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultReadAckActivityManager implements ReadAckActivityManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultReadAckActivityManager.class);

    public static final String READ_ACK_ACTIVITIES_KEY = "com.brineren.readack.activities";
    public static final String READ_ACK_ACTIVITY_TIMESTAMP = "timestamp";
    public static final String READ_ACK_ACTIVITY_STATUS = "status";
    public static final String READ_ACK_ACTIVITY_VERSION = "version";

    private final ComalaPropertiesSetManager contentPropertyManager;

    public DefaultReadAckActivityManager(ComalaPropertiesSetManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public List<ReadAckActivityModel> getReadAckActivities(AbstractPage page) {
        List<ReadAckActivityModel> list = new ArrayList<>();
        try {
            String value = contentPropertyManager.getStringProperty(page, READ_ACK_ACTIVITIES_KEY);
            // A missing or blank property yields an empty list.
            if (StringUtils.isNotBlank(value)) {
                JsonArray json = new JsonParser().parse(value).getAsJsonArray();
                for (JsonElement obj : json) {
                    JsonObject o = obj.getAsJsonObject();
                    // Timestamp and status must be present. A version that is absent or JSON null
                    // becomes a null Integer.
                    list.add(new ReadAckActivityModel(
                            o.get(READ_ACK_ACTIVITY_TIMESTAMP).getAsLong(),
                            ReadAckStatusType.PageStatusType.fromString(o.get(READ_ACK_ACTIVITY_STATUS).getAsString()),
                            o.get(READ_ACK_ACTIVITY_VERSION) != null && !o.get(READ_ACK_ACTIVITY_VERSION).isJsonNull() ? o.get(READ_ACK_ACTIVITY_VERSION).getAsInt() : null
                    ));
                }
            }
        } catch (Exception e) {
            // Any failure stops the loop but keeps the entries already parsed. For example, if the
            // third of five stored entries has an unknown status, the first two are returned.
            log.debug("Error getting the list of read ack completed activities", e);
        }
        return list;
    }

    @Override
    public void addReadAckActivity(AbstractPage page, ReadAckActivityModel readAckActivity) {
        // The whole array is rewritten on every add, with the new entry appended last. Stored
        // entries that getReadAckActivities could not read are written back as stored, ahead of it.
        List<ReadAckActivityModel> list = getReadAckActivities(page);
        // Parsing stops at the first bad entry, so stored entries from index readable onward are
        // exactly the ones missing from the list. Example: five stored with the third bad gives
        // readable = 2, and the result is 2 parsed, stored 2 to 4, then the new entry, six in all.
        int readable = list.size();
        list.add(readAckActivity);

        JsonArray arr = new JsonArray();
        for (ReadAckActivityModel act : list) {
            JsonObject el = new JsonObject();
            el.addProperty(READ_ACK_ACTIVITY_TIMESTAMP, act.timestamp);
            // Written with toString and read back with PageStatusType.fromString, so the two forms
            // must agree.
            el.addProperty(READ_ACK_ACTIVITY_STATUS, act.status.toString());
            // Gson writes a null version as JSON null, which the reader turns back into null.
            el.addProperty(READ_ACK_ACTIVITY_VERSION, act.version);
            arr.add(el);
        }
        String value = contentPropertyManager.getStringProperty(page, READ_ACK_ACTIVITIES_KEY);
        try {
            // If the stored value is not a JSON array, parsing throws before anything is removed.
            // The array then keeps the new entry last and replaces the bad value.
            JsonArray stored = StringUtils.isNotBlank(value) ? new JsonParser().parse(value).getAsJsonArray() : new JsonArray();
            JsonElement added = arr.remove(arr.size() - 1);
            for (int i = readable; i < stored.size(); i++) {
                arr.add(stored.get(i));
            }
            arr.add(added);
        } catch (Exception e) {
            // A stored value that is no JSON array holds no entry to keep.
        }

        contentPropertyManager.setStringProperty(page, READ_ACK_ACTIVITIES_KEY, arr.toString());
    }

    @Override
    public void removeReadAckActivities(AbstractPage page) {
        // Clears the entire history for the page, not single entries.
        contentPropertyManager.removeProperty(page, READ_ACK_ACTIVITIES_KEY);
    }
}
