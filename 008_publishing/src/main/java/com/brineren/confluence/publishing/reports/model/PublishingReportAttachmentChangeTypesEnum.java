/*
 * Lists the kinds of attachment change. Jackson writes each constant as its formatted string and
 * reads it back from that string.
 */
package com.brineren.confluence.publishing.reports.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public enum PublishingReportAttachmentChangeTypesEnum {
    ADD( "attachmentAdd"),
    UPDATE( "attachmentUpdate"),
    LABELS_UPDATE( "attachmentUpdateLabels"),
    DELETE( "attachmentDelete");

    private final String formatted;

    PublishingReportAttachmentChangeTypesEnum(String formatted) {
        this.formatted = formatted;
    }

    @JsonValue
    String toValue() {
        return formatted;
    }

    @JsonCreator
    static PublishingReportAttachmentChangeTypesEnum fromValue(final String givenKey) {
        for (PublishingReportAttachmentChangeTypesEnum key : PublishingReportAttachmentChangeTypesEnum.values()) {
            if (key.formatted.equals(givenKey)) {
                return key;
            }
        }
        return null;
    }
}
