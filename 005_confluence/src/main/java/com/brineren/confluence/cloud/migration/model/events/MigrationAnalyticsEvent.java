/*
 * Describes one migration analytics event as a mutable bean holding its kind and a timestamp. The
 * kind is an enum whose JSON form is its string value.
 */
package com.brineren.confluence.cloud.migration.model.events;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public class MigrationAnalyticsEvent {

    private CloudMigEvent eventType;

    private Long eventTimestamp;

    public CloudMigEvent getEventType() {
        return eventType;
    }

    public void setEventType(final CloudMigEvent eventType) {
        this.eventType = eventType;
    }

    public Long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(final Long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public enum CloudMigEvent  {

        SCREEN("SCREEN"),
        UI("UI"),
        OPERATIONAL("OPERATIONAL");

        private final String value;

        /**
         * Jackson writes each constant as this string, so SCREEN is serialized as "SCREEN", and
         * fromString is the matching reader.
         */
        @JsonValue
        public String getValue() {
            return value;
        }

        CloudMigEvent(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Jackson builds constants through this lookup, which compares against toString. An
         * unknown, differently cased or null string matches nothing and yields null rather than an
         * exception, so callers must handle a missing event type.
         */
        @JsonCreator
        public static CloudMigEvent fromString(String string) {
            for (CloudMigEvent localItem : CloudMigEvent.values()) {
                if (localItem.toString().equals(string)) {
                    return localItem;
                }
            }
            return null;
        }
    }
}
