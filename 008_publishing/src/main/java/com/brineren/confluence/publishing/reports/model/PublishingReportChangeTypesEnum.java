/*
 * Lists the kinds of page change. Jackson writes each constant as its formatted string and reads
 * it back from that string. These strings differ from the attachment ones, so "update" and
 * "attachmentUpdate" never collide.
 */
package com.brineren.confluence.publishing.reports.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public enum PublishingReportChangeTypesEnum {
    ADD( "add"),
    UPDATE( "update"),
    PROPS_UPDATE( "propertiesUpdate"),
    LABELS_UPDATE( "labelsUpdate"),
    RESTRICTIONS_UPDATE( "restrictionsUpdate"),
    DELETE( "delete"),
    OUT_OF_SYNC( "outOfSync"),
    AWP_UNPUBLISHABLE( "awpUnpublishable"),
    RESTORATION_UPDATE( "restorationUpdate");

    private final String formatted;

    PublishingReportChangeTypesEnum(String formatted) {
        this.formatted = formatted;
    }

    @JsonValue
    String toValue() {
        return formatted;
    }

    @JsonCreator
    static PublishingReportChangeTypesEnum fromValue(final String givenKey) {
        for (PublishingReportChangeTypesEnum key : PublishingReportChangeTypesEnum.values()) {
            if (key.formatted.equals(givenKey)) {
                return key;
            }
        }
        return null;
    }
}
