/*
 * Status vocabularies for read acknowledgements: a per-user status and a per-page status, each an
 * enum constant with a lowercase wire name. Both the Jackson 2 and the older codehaus Jackson
 * annotations point output at toString and input at fromString. Each enum also has a JAXB adapter
 * that calls the same two methods, so JSON and XML carry identical words.
 */
package com.brineren.confluence.readack.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public interface ReadAckStatusType {

    @XmlEnum
    public enum UserStatusType implements ReadAckStatusType {
        @XmlEnumValue("pending")
        PENDING("pending"),
        @XmlEnumValue("acknowledged")
        ACKNOWLEDGED("acknowledged"),
        @XmlEnumValue("closed")
        CLOSED("closed"),
        @XmlEnumValue("deleted")
        DELETED("deleted");

        /**
         * formatted is the lowercase wire name. It must be unique across constants:
         * Collectors.toMap throws on a duplicate key, which would fail class initialisation.
         */
        private final String formatted;

        UserStatusType(String formatted) {
            this.formatted = formatted;
        }

        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }

        /**
         * Built after the constants exist, it maps each wire name to its constant for fromString
         * lookups.
         */
        private static final Map<String, UserStatusType> FORMAT_MAP
                = Stream.of(UserStatusType.values())
                .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static UserStatusType fromString(String string) {
            // Input is lowercased first, so "Acknowledged" or "ACKNOWLEDGED" resolves to
            // ACKNOWLEDGED. An unknown word such as "done" throws IllegalArgumentException
            // carrying the input. Null input fails with NullPointerException at toLowerCase.
            return Optional
                    .ofNullable(FORMAT_MAP.get(string.toLowerCase()))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }

    }

    /**
     * Lets JAXB fields of type UserStatusType appear as their lowercase word in XML, using
     * toString for output and fromString for input.
     */
    public static class UserStatusTypeAdapter extends XmlAdapter<String, UserStatusType> {

        @Override
        public String marshal(UserStatusType type) {
            return type.toString();
        }

        @Override
        public UserStatusType unmarshal(String val) {
            return UserStatusType.fromString(val);
        }
    }

    /**
     * Page-level status. Unlike UserStatusType, it does not implement the enclosing interface, and
     * it has OVERDUE where the user status has CLOSED and DELETED.
     */
    @XmlEnum
    public enum PageStatusType {
        @XmlEnumValue("pending")
        PENDING("pending"),
        @XmlEnumValue("acknowledged")
        ACKNOWLEDGED("acknowledged"),
        @XmlEnumValue("overdue")
        OVERDUE("overdue");

        private final String formatted;

        PageStatusType(String formatted) {
            this.formatted = formatted;
        }

        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }

        private static final Map<String, PageStatusType> FORMAT_MAP
                = Stream.of(PageStatusType.values())
                .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static PageStatusType fromString(String string) {
            // Follows the same rules as UserStatusType.fromString: lookup ignores case, and an
            // unknown word throws IllegalArgumentException.
            return Optional
                    .ofNullable(FORMAT_MAP.get(string.toLowerCase()))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }

    /**
     * Maps PageStatusType fields to and from their lowercase XML word.
     */
    public static class PageStatusTypeAdapter extends XmlAdapter<String, PageStatusType> {

        @Override
        public String marshal(PageStatusType type) {
            return type.toString();
        }

        @Override
        public PageStatusType unmarshal(String val) {
            return PageStatusType.fromString(val);
        }
    }
}
