/*
 * Declares the columns of a read-acknowledgement record as Active Objects getters and setters,
 * together with an enum that maps assignment types to the short strings stored in the database.
 * The id is an auto-incremented primary key with no setter. User key, page id, page state id,
 * status, creation timestamp and assignment type are NOT NULL. Page version and the due,
 * acknowledged and closed timestamps may be null. The enum's toString and fromString serve as the
 * Jackson value forms for both the fasterxml and the codehaus annotations, so JSON carries the
 * same short strings as the column.
 */
package com.brineren.confluence.readack.activeObjects.entity;

import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface BaseReadAckRecord {

    String PARAMETER_TYPE = "parameter";
    String MANUAL_TYPE = "manual";

    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    Long getId();

    @NotNull
    String getUserKey();

    void setUserKey(String value);

    @NotNull
    Long getPageId();

    void setPageId(Long value);

    Integer getPageVersion();

    void setPageVersion(Integer pageVersion);

    @NotNull
    Integer getPageStateId();

    void setPageStateId(Integer value);

    @NotNull
    ReadAckStatusType.UserStatusType getStatus();

    void setStatus(ReadAckStatusType.UserStatusType value);

    @NotNull
    Long getCreationTimestamp();

    void setCreationTimestamp(Long value);

    Long getDueDateTimestamp();

    void setDueDateTimestamp(Long value);

    Long getAcknowledgedTimestamp();

    void setAcknowledgedTimestamp(Long value);

    Long getClosedTimestamp();

    void setClosedTimestamp(Long value);

    /**
     * The assignment type, as given by {@link ReadAckAssignmentType#toString()}.
     */
    @NotNull
    @Default(PARAMETER_TYPE)
    String getAssignmentType();

    void setAssignmentType(String type);


    enum ReadAckAssignmentType {
        PARAMETER(PARAMETER_TYPE), MANUAL(MANUAL_TYPE);

        private final String formatted;
        /**
         * Keyed by each constant's formatted string. Collectors.toMap would throw at class
         * initialisation if two constants shared a string; the two present are distinct.
         */
        private static final Map<String, ReadAckAssignmentType> FORMAT_MAP =
                Stream.of(ReadAckAssignmentType.values())
                        .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        ReadAckAssignmentType(String formatted) {
            this.formatted = formatted;
        }

        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static ReadAckAssignmentType fromString(String string) {
            // The lookup is exact and case-sensitive. "manual" gives MANUAL, while "Manual" or
            // null throws IllegalArgumentException with the input as its message.
            return Optional.ofNullable(FORMAT_MAP.get(string))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }

}
